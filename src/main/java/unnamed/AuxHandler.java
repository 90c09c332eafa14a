package unnamed;

/**
 * An extra handler a stanza processor may be given for stanzas it does not handle itself.
 */
public interface AuxHandler {
}
