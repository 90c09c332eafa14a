package unnamed;

/**
 * Writes stanzas to the connection.
 */
public interface StanzaWriter {

    /** Writes the stanza and flushes it out; null writes an empty frame (a keep-alive). */
    void write(StanzaNode stanza);

    /** Writes the stanza, flushing it out now if flush is true. */
    void write(StanzaNode stanza, boolean flush);

    /**
     * Writes the stanza with options: bit 1 flushes it out now, bit 2 marks it time critical
     * (it is not held back behind earlier buffered data).
     */
    void writeNode(StanzaNode stanza, int options);

    /** Sends out what is buffered. */
    void flushBuffer();
}
