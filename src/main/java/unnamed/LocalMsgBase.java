package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Vector;

/**
 * Request/response client of one of the phone's local message services that
 * speak Conv-BEB through DataEncoder and DataDecoder (PhoneStatus,
 * ProductInfoConnection). open() connects and agrees on the protocol version
 * (the "Common" message "ProtocolVersion"); then a reader thread hands the
 * events named in the constructor, in order, to parseEvent (through a
 * DispatchLoop) and keeps the other messages as answers for the waiting
 * requests.
 */
public class LocalMsgBase implements Runnable {

    private static final String CODEC = "Conv-BEB";

    private final String url;

    private final String versions;

    private final String[] eventNames;

    /** The agreed protocol version, major.minor. */
    protected double version;

    private LocalMessageProtocolConnection connection;

    private DispatchLoop dispatcher;

    /** Answers not yet taken by a request. */
    private final Vector answers = new Vector();

    private int transactionCounter;

    /**
     * @param url the service, "localmsg://name"
     * @param versions the protocol versions the client speaks
     * @param eventNames names of the messages that are events
     */
    protected LocalMsgBase(String url, String versions, String[] eventNames) {
        this.url = url;
        this.versions = versions;
        this.eventNames = eventNames;
    }

    /**
     * Connects to the service, agrees on the protocol version and starts
     * reading its messages.
     */
    public final synchronized void open() {
        try {
            if (connection != null) {
                return;
            }
            connection = LocalMessageConnections.openConnection(url);

            DataEncoder encoder = new DataEncoder(CODEC);
            encoder.putStart(14, "event");
            encoder.put(13, "name", "Common");
            encoder.putStart(14, "message");
            encoder.put(13, "name", "ProtocolVersion");
            encoder.put(10, "versions", versions);
            encoder.putEnd(14, "message");
            encoder.putEnd(14, "event");
            byte[] data = encoder.getData();
            connection.send(data, 0, data.length);

            LocalMessageProtocolMessage message = connection.newMessage(null);
            connection.receive(message);
            String[] response;
            try {
                response = TempFileWriter.parseCommonMessage(message.getData(), message.getLength());
            } catch (IllegalArgumentException e) {
                response = null;
            }
            if (response == null || !"ProtocolVersion".equals(response[0]) || response[1].length() == 0) {
                close();
                throw new IOException("no supported protocol version found");
            }

            // keep the major and minor parts of the version
            String agreed = response[1];
            int firstDot = agreed.indexOf('.');
            int secondDot = agreed.indexOf('.', firstDot + 1);
            if (secondDot != -1) {
                agreed = agreed.substring(0, secondDot);
            }
            try {
                version = Double.parseDouble(agreed);
            } catch (NumberFormatException e) {
                close();
                throw new IOException("bad protocol version " + response[1]);
            }

            new Thread(this).start();
        } catch (Throwable t) {
            close();
            throw sneakyThrow(t);
        }
    }

    /** Closes the connection; requests still waiting fail. */
    public void close() {
        synchronized (answers) {
            if (connection != null) {
                LocalMessageConnections.closeConnection(connection);
                connection = null;
            }
            answers.notifyAll();
        }
        if (dispatcher != null) {
            dispatcher.running = false;
            synchronized (dispatcher) {
                dispatcher.notifyAll();
            }
        }
    }

    /** Throws an IOException if the connection is not open. */
    protected final void checkOpen() {
        try {
            if (connection == null) {
                throw new IOException("ServiceConnection closed");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** The next transaction id, wrapping to 0 after 0x7fff. */
    protected final synchronized int nextTransactionId() {
        ++transactionCounter;
        if (transactionCounter > 0x7fff) {
            transactionCounter = 0;
        }
        return transactionCounter;
    }

    /** The name of the service, as in its URL. */
    protected final String getPath() {
        return url.substring(url.indexOf("://") + 3);
    }

    /**
     * Sends a request and waits for the answer with the same trans_id.
     *
     * @return the answer, read up to after its trans_id
     */
    protected final DataDecoder sendAndReceive(byte[] data, short transId) throws IOException {
        return request(data, true, transId, getPath());
    }

    /**
     * Sends a request that has no transaction id and waits for the next answer.
     *
     * @param path the service, for the error message
     * @return the answer, read up to after its name
     */
    protected final DataDecoder send(byte[] data, String path) throws IOException {
        return request(data, false, 0, path);
    }

    private DataDecoder request(byte[] data, boolean matchId, int transId, String path) throws IOException {
        LocalMessageProtocolConnection current;
        synchronized (answers) {
            current = connection;
        }
        if (current == null) {
            throw new IOException("ServiceConnection closed");
        }
        current.send(data, 0, data.length);

        long end = System.currentTimeMillis() + 5000L;
        synchronized (answers) {
            while (true) {
                for (int i = 0; i < answers.size(); i++) {
                    byte[] answer = (byte[]) answers.elementAt(i);
                    DataDecoder decoder = new DataDecoder(CODEC, answer, 0, answer.length);
                    boolean match;
                    try {
                        decoder.getStart(14);
                        decoder.getString(13);
                        match = !matchId || decoder.getInteger(5) == (transId & 0xffff);
                    } catch (IOException e) {
                        match = false;
                    }
                    if (match) {
                        answers.removeElementAt(i);
                        return decoder;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (connection == null) {
                    throw new IOException("ServiceConnection closed");
                }
                if (left <= 0) {
                    throw new IOException("No answer from " + path);
                }
                try {
                    answers.wait(left);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Called, in order and on a thread of its own, with each event. */
    protected void parseEvent(byte[] data) {
    }

    final void handleMessage(byte[] data) {
        parseEvent(data);
    }

    public final void run() {
        LocalMessageProtocolConnection current;
        synchronized (answers) {
            current = connection;
        }
        if (current == null) {
            return;
        }
        LocalMessageProtocolMessage message = current.newMessage(null);
        while (true) {
            try {
                current.receive(message);
            } catch (IOException e) {
                synchronized (answers) {
                    if (connection != current) {
                        return;
                    }
                }
                close();
                return;
            }
            byte[] raw = new byte[message.getLength()];
            System.arraycopy(message.getData(), 0, raw, 0, raw.length);
            String name;
            try {
                DataDecoder decoder = new DataDecoder(CODEC, raw, 0, raw.length);
                decoder.getStart(14);
                name = decoder.getString(13);
            } catch (IOException e) {
                continue;
            }
            if (isEvent(name)) {
                if (dispatcher == null) {
                    dispatcher = new DispatchLoop(this);
                    new Thread(dispatcher).start();
                }
                dispatcher.enqueue(raw);
            } else {
                synchronized (answers) {
                    answers.addElement(raw);
                    answers.notifyAll();
                }
            }
        }
    }

    private boolean isEvent(String name) {
        for (int i = 0; eventNames != null && i < eventNames.length; i++) {
            if (eventNames[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** Throws a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
