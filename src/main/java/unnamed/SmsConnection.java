package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Listens for the SMS that carries the registration code: a server connection
 * on the application's SMS port, which the registration server sends the code
 * to. Once connected, a thread of its own receives the messages and hands each
 * to the listener until the connection is closed.
 */
final class SmsConnection {
    /** The SMS port the registration server sends the code to. */
    static final int port = 16500;

    private final SmsConnectionListener listener;
    private MessageConnection connection = null;
    private boolean closed = false;
    private long received = 0L;
    private long handled = 0L;

    SmsConnection(SmsConnectionListener listener) {
        this.listener = listener;
    }

    /** Opens the connection and starts receiving. */
    public final void connect() throws IOException {
        synchronized (this) {
            if (this.closed) {
                throw new IOException("closed");
            }
            this.listener.logBegin();
            this.connection = (MessageConnection) Connector.open("sms://:" + port);
        }
        this.listener.logValue(port);
        new SmsReceiveThread(this).start();
    }

    /** Receives until the connection is closed; run by the receive thread. */
    final void receiveAll() {
        try {
            while (true) {
                MessageConnection open;
                synchronized (this) {
                    open = this.connection;
                }
                if (open == null) {
                    return;
                }
                Message message = open.receive();
                long id;
                boolean taken;
                synchronized (this) {
                    id = ++this.received;
                    taken = this.handled != 0L;
                }
                this.listener.logMessage(message.getAddress());
                this.listener.markReceived(true);
                // once a message gave the code, later ones are not handed on
                if (!taken && message instanceof TextMessage) {
                    this.listener.onSmsReceived(((TextMessage) message).getPayloadText(), id);
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                if (!this.closed) {
                    AppUtils.logEntry(0L, new Object[] { "sms receive failed", e });
                }
            }
        } finally {
            this.listener.logEnd();
        }
    }

    /** Records that the message with this id gave what was waited for: later messages are not handed on. */
    public final synchronized void markHandled(long id) {
        if (id > this.handled) {
            this.handled = id;
        }
    }

    /**
     * Stops listening.
     * @return true if a listening connection was closed, false if none was open
     */
    public final boolean close() throws IOException {
        MessageConnection open;
        synchronized (this) {
            this.closed = true;
            open = this.connection;
            this.connection = null;
        }
        if (open == null) {
            return false;
        }
        open.close();
        return true;
    }
}
