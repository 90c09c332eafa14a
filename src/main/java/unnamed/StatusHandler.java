package unnamed;

/**
 * Marks the writer of a connection where the stanza processor may be given it to
 * report the state of what it has written.
 */
public interface StatusHandler {
}
