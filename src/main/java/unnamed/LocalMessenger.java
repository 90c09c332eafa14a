package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

/**
 * Carries the messages between a LocalService client (ApnClient, FileUiClient)
 * and its local message service. Messages are "event" structures in the
 * Conv-BEB encoding with a "name". The messenger first asks for the protocol
 * version (the "Common" message "ProtocolVersion"), then reads the service's
 * messages on a thread of its own: "Progress" (percent, unsigned byte),
 * "Info" (text) and "Cancel" go to onProgress, onInfo and onCancel, a
 * "Common" "Error" to onInfo, all others to onEvent with the decoder just
 * after the name. When the service closes the connection, or agrees on no
 * protocol version, the client is told with onCancel.
 */
final class LocalMessenger implements Runnable {

    private static final String CODEC = "Conv-BEB";

    private final LocalMessageProtocolConnection connection;
    private final LocalService service;
    private final int maxSize;
    private volatile boolean closed;

    /**
     * @param version the protocol versions the client speaks
     * @param maxSize the expected size of the largest message
     */
    LocalMessenger(LocalMessageProtocolConnection connection, LocalService service, String version, int maxSize) {
        this.connection = connection;
        this.service = service;
        this.maxSize = maxSize;
        try {
            DataEncoder encoder = new DataEncoder(CODEC);
            encoder.putStart(14, "event");
            encoder.put(13, "name", "Common");
            encoder.putStart(14, "message");
            encoder.put(13, "name", "ProtocolVersion");
            encoder.put(10, "versions", version);
            encoder.putEnd(14, "message");
            encoder.putEnd(14, "event");
            send(encoder.getData());
        } catch (IOException e) {
            // the reader finds the connection broken and tells the client
        }
        new Thread(this, service.getName()).start();
    }

    /** Sends a message to the service. */
    public final void send(byte[] data) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        connection.send(data, 0, data.length);
    }

    /** Closes the connection; the client is not told. */
    public final void close() {
        closed = true;
        LocalMessageConnections.closeConnection(connection);
    }

    public final void run() {
        LocalMessageProtocolMessage message = connection.newMessage(new byte[maxSize]);
        while (!closed) {
            try {
                connection.receive(message);
            } catch (IOException e) {
                if (!closed) {
                    close();
                    service.onCancel();
                }
                return;
            }
            try {
                dispatch(message.getData(), message.getLength());
            } catch (IOException e) {
                // a message that cannot be read is skipped
            } catch (IllegalArgumentException e) {
                // so is an unknown "Common" message
            }
        }
    }

    private void dispatch(byte[] data, int length) throws IOException {
        DataDecoder decoder = new DataDecoder(CODEC, data, 0, length);
        decoder.getStart(14);
        String name = decoder.getString(13);
        if ("Common".equalsIgnoreCase(name)) {
            String[] common = TempFileWriter.parseCommonMessage(data, length);
            if ("Error".equals(common[0])) {
                service.onInfo(common[1]);
            } else if (common[1].length() == 0) {
                close();
                service.onCancel();
            }
        } else if ("Progress".equalsIgnoreCase(name)) {
            service.onProgress((int) decoder.getInteger(2));
        } else if ("Info".equalsIgnoreCase(name)) {
            service.onInfo(decoder.getString(10));
        } else if ("Cancel".equalsIgnoreCase(name)) {
            service.onCancel();
        } else {
            service.onEvent(name, decoder);
        }
    }
}
