/* Stand-in for JSR-120's javax.wireless.messaging.MessageConnection, which MicroEmulator lacks and no registry serves (microemu-jsr-120 is not published): only the members this project calls. */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

/**
 * An SMS connection from Connector.open: "sms://+number[:port]" sends to that
 * number, "sms://:port" also receives the messages sent to that port. Here it is
 * org.microemu.cldc.sms.Connection, which talks to the SMS centre stand-in.
 */
public interface MessageConnection extends Connection {

    /** type: "text". */
    Message newMessage(String type);

    Message newMessage(String type, String address);

    void send(Message msg) throws IOException, InterruptedIOException;

    /** Blocks until a message comes to this server connection's port. */
    Message receive() throws IOException, InterruptedIOException;
}
