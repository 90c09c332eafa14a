/* Stand-in for Nokia's com.nokia.mid.s40.io.LocalMessageProtocolConnection, which no registry serves: only the members this project calls. */
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A message connection to one of the phone's local services, opened with
 * Connector.open("localmsg://<service>"), e.g. "localmsg://nokia.phone-status".
 * Here the services are LocalServices handlers (see LocalServiceConnection).
 */
public interface LocalMessageProtocolConnection extends Connection {

    /** A message to receive into; data may be null, receive makes room as needed. */
    LocalMessageProtocolMessage newMessage(byte[] data);

    /** Blocks until the service sends a message and puts it into msg. */
    void receive(LocalMessageProtocolMessage msg) throws IOException;

    void send(byte[] data, int offset, int length) throws IOException;
}
