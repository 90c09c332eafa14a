/*
 * Contract for receivers of positioned events with an EventMask, and of key codes.
 */
package unnamed;

public interface EventHandler extends CommandTarget {
    public Object dispatchEvent(int x, int y, int type, EventMask flags);

    public Boolean handleKey(int typeOrCode);
}
