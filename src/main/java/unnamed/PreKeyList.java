package unnamed;

/**
 * A list of pre-keys read one "key" node at a time, to be sent without holding
 * them all in memory.
 */
public interface PreKeyList {

    public int getNumElems();

    public StanzaNode readNext();

    public void close();
}
