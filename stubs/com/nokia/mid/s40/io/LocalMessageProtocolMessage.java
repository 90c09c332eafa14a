/* Stand-in for Nokia's com.nokia.mid.s40.io.LocalMessageProtocolMessage, which no registry serves: only the members this project calls. */
package com.nokia.mid.s40.io;

/** A received message: its bytes are getData()[0 .. getLength()). */
public interface LocalMessageProtocolMessage {

    byte[] getData();

    int getLength();
}
