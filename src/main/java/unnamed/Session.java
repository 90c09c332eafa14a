package unnamed;

import java.io.IOException;

/**
 * The reading side of a chat connection: gives the stanzas as they come in.
 */
public interface Session {

    /** Reads the next stanza; null when the server ends the stream. */
    StanzaNode receive() throws IOException, ProtocolException;

    /** The last stanza read, as text, to be reported with an error. */
    String getErrorContext();

    /** When the session started reading (System.currentTimeMillis()). */
    long getStartTime();
}
