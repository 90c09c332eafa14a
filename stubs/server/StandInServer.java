/* Stand-in for the client's servers (registration, chat, SMS centre), on this machine only. */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import unnamed.ChunkedInputStream;
import unnamed.ChunkedOutputStream;

/**
 * The servers the client reaches, in one program, listening on 127.0.0.1 only. The client
 * is pointed here with -Dlanvedor.host=127.0.0.1 (HostLookup) and -Dsms.center=127.0.0.1:PORT.
 * <ul>
 * <li>--https-port (443): TLS (HTTP inside: the registration server, https://v.whatsapp.net/v2/)
 * and, on the same port, the plain chat stream (ChatConnectionRunner's first port is 443):
 * the first byte tells them apart (22, a TLS handshake, or 'W' of the chat stream).</li>
 * <li>--chat-port (5222): the chat stream.</li>
 * <li>--http-port (80): plain HTTP, and the chat stream tunnelled in "POST /chat" with chunked
 * bodies (the client's third port).</li>
 * <li>--sms-port (5100): the SMS centre.</li>
 * <li>media files (MediaService) on the HTTP(S) ports: /u/ (upload) and /d/ (download).</li>
 * </ul>
 * --data DIR (default server-data) holds the state; --keystore FILE (default
 * stubs/server/standin.p12, password --storepass, default "standin") the TLS key; --bind
 * ADDRESS (default 127.0.0.1).
 */
public final class StandInServer {

    static ChatService chat;
    static Registration registration;
    static MediaService media;

    private static SSLContext tls;

    public static void main(String[] args) throws Exception {
        int httpsPort = 443;
        int httpPort = 80;
        int chatPort = 5222;
        int smsPort = 5100;
        String data = "server-data";
        String keystore = "stubs/server/standin.p12";
        String storepass = "standin";
        String bind = "127.0.0.1";
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            if (v == null) {
                usage("no value for " + a);
            }
            i++;
            if (a.equals("--https-port")) {
                httpsPort = Integer.parseInt(v);
            } else if (a.equals("--http-port")) {
                httpPort = Integer.parseInt(v);
            } else if (a.equals("--chat-port")) {
                chatPort = Integer.parseInt(v);
            } else if (a.equals("--sms-port")) {
                smsPort = Integer.parseInt(v);
            } else if (a.equals("--data")) {
                data = v;
            } else if (a.equals("--keystore")) {
                keystore = v;
            } else if (a.equals("--storepass")) {
                storepass = v;
            } else if (a.equals("--bind")) {
                bind = v;
            } else {
                usage("unknown option " + a);
            }
        }
        InetAddress address = InetAddress.getByName(bind);
        tls = tlsContext(keystore, storepass.toCharArray());
        Store store = new Store(new File(data));
        SmsCenter sms = new SmsCenter(listen(address, smsPort));
        chat = new ChatService(store);
        registration = new Registration(store, sms);
        media = new MediaService(new File(data));

        new Thread(sms, "sms centre").start();
        accept(listen(address, httpsPort), true);
        accept(listen(address, chatPort), false);
        accept(listen(address, httpPort), false);
        log("listening on " + bind + ": https+chat " + httpsPort + ", chat " + chatPort + ", http " + httpPort
                + ", sms centre " + smsPort + "; data in " + new File(data).getAbsolutePath());
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: server.StandInServer [--https-port 443] [--chat-port 5222] [--http-port 80]"
                + " [--sms-port 5100] [--data server-data] [--keystore stubs/server/standin.p12]"
                + " [--storepass standin] [--bind 127.0.0.1]");
        System.exit(2);
    }

    private static ServerSocket listen(InetAddress address, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(address, port));
        return s;
    }

    private static SSLContext tlsContext(String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Accepts connections in a thread of its own; each is served in one of its own. */
    private static void accept(final ServerSocket server, final boolean tlsPort) {
        new Thread("accept " + server.getLocalPort()) {
            public void run() {
                while (true) {
                    final Socket s;
                    try {
                        s = server.accept();
                    } catch (IOException e) {
                        log("accept on " + server.getLocalPort() + ": " + e);
                        continue;
                    }
                    new Thread("connection " + s.getRemoteSocketAddress()) {
                        public void run() {
                            try {
                                serve(s, tlsPort);
                            } catch (IOException e) {
                                log("connection on " + server.getLocalPort() + ": " + e);
                                close(s);
                            }
                        }
                    }.start();
                }
            }
        }.start();
    }

    private static void serve(Socket s, boolean tlsPort) throws IOException {
        s.setTcpNoDelay(true);
        PushbackInputStream in = new PushbackInputStream(s.getInputStream(), 1);
        int first = in.read();
        if (first < 0) {
            close(s);
            return;
        }
        if (tlsPort && first == 22) {
            // a TLS handshake: the bytes read so far are its start
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s,
                    new ByteArrayInputStream(new byte[] { (byte) first }), true);
            ssl.setUseClientMode(false);
            http(ssl, new BufferedInputStream(ssl.getInputStream()), ssl.getOutputStream());
            return;
        }
        in.unread(first);
        if (first == 'W') {
            chat.start(s, in, s.getOutputStream());
        } else {
            http(s, in, s.getOutputStream());
        }
    }

    /**
     * Serves one HTTP request (the connection closes after the answer), or the chat stream
     * tunnelled in "POST /chat" with chunked bodies both ways.
     */
    private static void http(Socket s, InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        String[] request = line == null ? new String[0] : line.split(" ");
        if (request.length != 3 || !request[2].startsWith("HTTP/1.")) {
            close(s);
            return;
        }
        boolean chunked = false;
        long length = 0;
        Map headers = new HashMap();
        String header;
        while ((header = readLine(in)) != null && header.length() > 0) {
            String lower = header.toLowerCase();
            int colon = header.indexOf(':');
            if (colon > 0) {
                headers.put(lower.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            if (lower.startsWith("transfer-encoding:")) {
                chunked = lower.substring(18).trim().equals("chunked");
            } else if (lower.startsWith("content-length:")) {
                length = Long.parseLong(lower.substring(15).trim());
            }
        }
        String method = request[0];
        String target = request[1];
        int q = target.indexOf('?');
        String path = q == -1 ? target : target.substring(0, q);
        String query = q == -1 ? null : target.substring(q + 1);

        if (method.equals("POST") && path.equals("/chat") && chunked) {
            out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
            chat.start(s, new ChunkedInputStream(in), new ChunkedOutputStream(out, 1024));
            return;
        }
        if (MediaService.serves(path)) {
            media.http(method, path, query, headers, new BufferedInputStream(in), length, out);
            close(s);
            return;
        }
        for (long skipped = 0; skipped < length && in.read() >= 0; skipped++) {
            // a body no request here uses
        }
        String json = method.equals("GET") ? registration.answer(path, query) : null;
        if (json == null) {
            log("http: no service for " + method + " " + path);
            respond(out, "404 Not Found", "text/plain", ("no service for " + path + "\n").getBytes("UTF-8"));
        } else {
            respond(out, "200 OK", "application/json", json.getBytes("UTF-8"));
        }
        close(s);
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /** A line of the HTTP head, without its CRLF; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuffer b = new StringBuffer();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                int end = b.length();
                if (end > 0 && b.charAt(end - 1) == '\r') {
                    b.setLength(end - 1);
                }
                return b.toString();
            }
            if (b.length() > 8192) {
                throw new IOException("HTTP head line too long");
            }
            b.append((char) c);
        }
        return b.length() == 0 ? null : b.toString();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }

    static void log(String text) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + text);
    }
}
