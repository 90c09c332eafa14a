package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * One open link between the two MIDlets: sends packets and reads the ones
 * that arrive, each handed to the callback.
 *
 * A packet is its type and its payload. Over a stream it is the type byte,
 * the payload length (int) and the payload; as a local message it is the
 * type byte followed by the payload.
 */
public final class SocketConnector extends SafeThread {
    private final StreamConnection stream;
    private final LocalMessageProtocolConnection messages;
    private DataInputStream in;
    private DataOutputStream out;
    private final ConnectionCallback callback;
    private final SessionEvents events;
    private boolean closed;

    public SocketConnector(StreamConnection stream, ConnectionCallback callback, SessionEvents events) throws IOException {
        super("LM reader");
        this.stream = stream;
        this.messages = null;
        this.callback = callback;
        this.events = events;
        this.closed = false;
        try {
            this.in = stream.openDataInputStream();
            this.out = stream.openDataOutputStream();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public SocketConnector(LocalMessageProtocolConnection messages, ConnectionCallback callback, SessionEvents events) {
        super("LM reader");
        this.stream = null;
        this.messages = messages;
        this.callback = callback;
        this.events = events;
        this.closed = false;
    }

    /** Sends one packet; a link that fails is closed and reported. */
    public final void send(byte[] data, byte type) {
        try {
            synchronized (this) {
                if (this.closed) {
                    throw new IOException("link closed");
                }
                if (this.messages != null) {
                    byte[] message = new byte[data.length + 1];
                    message[0] = type;
                    System.arraycopy(data, 0, message, 1, data.length);
                    this.messages.send(message, 0, message.length);
                } else {
                    this.out.writeByte(type);
                    this.out.writeInt(data.length);
                    this.out.write(data);
                    this.out.flush();
                }
            }
        } catch (IOException e) {
            AppUtils.logEntry(-4148390215837306126L, new Object[] { new StringBuffer().append(type).toString(), e });
            lost();
        }
    }

    public final void execute() {
        try {
            while (true) {
                byte type;
                byte[] data;
                if (this.messages != null) {
                    LocalMessageProtocolMessage message = this.messages.newMessage(null);
                    this.messages.receive(message);
                    int length = message.getLength();
                    if (length < 1) {
                        continue;
                    }
                    type = message.getData()[0];
                    data = new byte[length - 1];
                    System.arraycopy(message.getData(), 1, data, 0, data.length);
                } else {
                    type = this.in.readByte();
                    data = new byte[this.in.readInt()];
                    this.in.readFully(data);
                }
                this.callback.dispatchPacket(data, type);
            }
        } catch (IOException e) {
            AppUtils.logEntry(2937716405981734850L, new Object[] { e });
            lost();
        }
    }

    private void lost() {
        synchronized (this) {
            if (this.closed) {
                return;
            }
            close();
        }
        this.events.onNetworkChange(1);
    }

    /** Closes the link; the reader ends and nothing is reported. */
    public final synchronized void close() {
        this.closed = true;
        AppUtils.closeInput(this.in);
        AppUtils.closeOutput(this.out);
        AppUtils.closeConnection(this.stream);
        AppUtils.closeConnection(this.messages);
    }
}
