/*
 * Hashtable that also queues the keys put with tracking on. pollOrderedKey hands them out oldest
 * first but leaves their entries in the table, while remove and clear keep the queue in step.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/*** Hashtable that can also remember the insertion order of selected keys.
 ***/
public final class OrderedHashtable extends Hashtable {
    private Vector orderedKeys = null;
    
    public final Object putTracked(Object key, Object value, boolean track) {
        Object ret = super.put(key, value);
        if (track) {
            // The queue is created lazily and dropped when it empties, so null means no tracked
            // keys.
            if (orderedKeys == null)
                orderedKeys = new Vector();
            orderedKeys.addElement(key);
        }
        return ret;
    }
    
    public final Object remove(Object key) {
        Object ret = super.remove(key);
        if (orderedKeys != null) {
            // Drops only the first queued copy, so a key tracked twice stays queued once.
            orderedKeys.removeElement(key);
            if (orderedKeys.size() == 0)
                orderedKeys = null;
        }
        return ret;
    }
    
    public final void clear() {
        super.clear();
        orderedKeys = null;
    }
    
    public final Object pollOrderedKey() {
        if (orderedKeys == null)
            return null;
        Object ret = orderedKeys.elementAt(0);
        orderedKeys.removeElementAt(0);
        if (orderedKeys.size() == 0)
            orderedKeys = null;
        return ret;
    }
}
