/*
 * Relays one accepted local connection to a remote host. The client first sends a two-byte length
 * and that many UTF-8 bytes of address. The relay opens that address and answers with a serialized
 * server certificate block followed by a zero byte. It then copies remote data to the client on
 * this thread, while a StreamPump copies client data to the remote side. However the relay ends,
 * close shuts every stream and connection and removes the relay from the listener's sessions.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.Certificate;
import javax.microedition.pki.CertificateException;

final class SocketRelay extends SafeThread
{
    private final ConnectionListener listener;
    private StreamConnection clientConnection;
    private SocketConnection remoteSocket;
    private InputStream remoteIn;
    private InputStream clientIn;
    private OutputStream remoteOut;
    private OutputStream clientOut;
    private final ChatSessionManager app;

    SocketRelay(ChatSessionManager app, ConnectionListener listener, StreamConnection clientConnection)
    {
        super("LS send");
        this.app = app;
        remoteSocket = null;
        remoteIn = null;
        clientIn = null;
        remoteOut = null;
        clientOut = null;
        this.listener = listener;
        this.clientConnection = clientConnection;
    }

    public final void execute() {
        try {
            AppUtils.logEntry(-4743202672976945780L, new Object[0]);
            clientIn = clientConnection.openInputStream();
            clientOut = clientConnection.openOutputStream();
            int len;
            // Two reads form a big-endian length, e.g. bytes 0x01 and 0x2C give 300; if both reads
            // hit end of stream the value is -1 and the relay stops.
            if ((len = clientIn.read() << 8 | clientIn.read()) == -1) {
                AppUtils.logEntry(3461334229354466777L, new Object[0]);
                return;
            }
            byte[] buf = new byte[len];
            int n;
            // Reads until the whole address arrives, placing each chunk at the offset already
            // filled; a read of zero or less before then aborts.
            for (; len != 0; len -= n) {
                if ((n = clientIn.read(buf, buf.length - len, len)) <= 0) {
                    AppUtils.logEntry(2400374775106188364L, new Object[0]);
                    return;
                }
            }
            String address = AppUtils.decodeUtf8(buf, false);
            AppUtils.logEntry(5716318047559444975L, new Object[]{(new StringBuffer()).append(Runtime.getRuntime().freeMemory()).toString()});
            try {
                try {
                    remoteSocket = (SocketConnection)AppUtils.openConnectionWithTimeouts(address, 3, true);
                } catch (ConnectionNotFoundException e) {
                    if ((address = TlsUtil.encodeUrl(address)) == null) {
                        throw e;
                    }
                    AppUtils.logEntry(-17967640815752157L, new Object[]{(new StringBuffer()).append(address).toString()});
                    remoteSocket = (SocketConnection)AppUtils.openConnectionWithTimeouts(address, 3, true);
                }
            } catch (CertificateException certificateexception) {
                CertificateException certificateexception1 = certificateexception;
                TlsUtil.logCertificateError(certificateexception);
                throw certificateexception1;
            }
            AppUtils.logEntry(5830775983221581095L, new Object[0]);
            // By the MIDP SocketConnection option constants, this sets DELAY and KEEPALIVE to 1
            // and LINGER to 0, and raises the send buffer to at least 4096 bytes.
            remoteSocket.setSocketOption((byte)0, 1);
            remoteSocket.setSocketOption((byte)2, 1);
            remoteSocket.setSocketOption((byte)1, 0);
            if (remoteSocket.getSocketOption((byte)4) < 4096) {
                remoteSocket.setSocketOption((byte)4, 4096);
            }
            remoteIn = remoteSocket.openInputStream();
            // The pump thread starts only once both remote streams exist; it copies client to
            // remote while this thread does the reverse.
            remoteOut = remoteSocket.openOutputStream();
            (new StreamPump(this, clientIn, remoteOut)).start();
            Certificate certificate = null;
            // A certificate is fetched only for secure schemes; otherwise the block is the single
            // 0 byte.
            if (TlsUtil.isSecureScheme(address)) {
                certificate = TlsUtil.getServerCertificate(remoteSocket);
            }
            // The client receives the certificate block and a 0 byte before any relayed data.
            clientOut.write(serializeCertificate(certificate));
            clientOut.write(0);
            byte[] chunk = new byte[4096];
            int count;
            // Copies remote data until a read returns 0 or -1; the end of this loop, and any
            // exception, reach close in finally.
            while ((count = remoteIn.read(chunk)) > 0) {
                clientOut.write(chunk, 0, count);
            }
            AppUtils.logEntry(-875798120421337063L, new Object[]{
                (new StringBuffer()).append(this).toString(), 
                (new StringBuffer()).append(count).toString()
            });
            return;
        } catch (Throwable theta) {
            AppUtils.logEntry(600957465461741171L, new Object[]{
                (new StringBuffer()).append(this).toString(), theta
            });
            return;
        } finally {
            close();
        }
    }

    /**
     * Encodes a certificate as a 1 byte followed by the issuer, two longs for notAfter and
     * notBefore, and then serial, algorithm, subject, type and version as DataOutput UTF strings.
     * A null certificate becomes the single 0 byte. Any failure is logged and reported, and the
     * single 0 byte is returned instead.
     */
    private static byte[] serializeCertificate(Certificate cert) {
        ByteArrayOutputStream bytes = null;
        DataOutputStream data = null;
        try {
            bytes = new ByteArrayOutputStream(200);
            data = new DataOutputStream(bytes);
            if (cert != null) {
                data.write(1);
                data.writeUTF(cert.getIssuer());
                data.writeLong(cert.getNotAfter());
                data.writeLong(cert.getNotBefore());
                data.writeUTF(cert.getSerialNumber());
                data.writeUTF(cert.getSigAlgName());
                data.writeUTF(cert.getSubject());
                data.writeUTF(cert.getType());
                data.writeUTF(cert.getVersion());
            } else {
                data.write(0);
            }
            data.flush();
            AppUtils.closeOutput(data);
            data = null;
            bytes.flush();
            return bytes.toByteArray();
        } catch (Throwable re) {
            AppUtils.logEntry(7419744475710516133L, new Object[]{
                (new StringBuffer()).append(cert).toString(), re
            });
            LicenseStore.reportException(false, "cert serialize", re);
        } finally {
            AppUtils.closeOutput(data);
            AppUtils.closeOutput(bytes);
        }
        return new byte[] {
            0
        };
    }

    /**
     * Runs from execute's finally, so every exit path, early returns included, closes all streams
     * and connections and deregisters the relay.
     */
    private void close() {
        AppUtils.closeInput(remoteIn);
        AppUtils.closeOutput(remoteOut);
        AppUtils.closeConnection(remoteSocket);
        AppUtils.closeInput(clientIn);
        AppUtils.closeOutput(clientOut);
        AppUtils.closeConnection(clientConnection);
        ConnectionListener.getSessions(listener).removeElement(this);
    }
}
