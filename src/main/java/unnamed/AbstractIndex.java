package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class provides a default implementation for an index factory which
 * creates a certain type of index.
 */
public abstract class AbstractIndex implements CdbIndexFactory2, CdbLock
{
    /**
     * Maps index names to the indexes created under them.
     */
    private final Hashtable indexes = new Hashtable();
    /**
     * Set by checkpoint() and cleared by destroyAll().
     */
    private boolean closed = false;

    /**
     * Sets the index factory into the closed index state.
     */
    public final synchronized void checkpoint()
    {
        closed = true;
    }
    
    /**
     * Returns the index already registered under name, after ensureOpen(flags), or creates and
     * registers a new one, so later calls with the same name share one instance. A null name
     * throws NullPointerException from name.length(), and an empty name or a null valueFactory
     * throws IllegalArgumentException. keyFactory is not checked here.
     */
    public final synchronized CdbIndex3 openIndex(String name, int flags, ObjectSerializer keyFactory, ObjectSerializer valueFactory, CdbValueCodec valueMerger, int initialSize, long maxCompactFreq, boolean regenLocked, int flags2)
    {
        if (name.length() == 0 || valueFactory == null) {
            throw new IllegalArgumentException("IndexFactory: name: " + name + " keySerializer: " + keyFactory + " valueSerializer: " + valueFactory);
        }

        Checks.check(5108368516081352057L, new Object[] {
            String.valueOf(name)
        }, closed);

        // Return the existing index, making sure it is open; otherwise create it.
        CdbIndex3 result = (CdbIndex3)indexes.get(name);
        if (result != null) {
            result.ensureOpen(flags);
            return result;
        }

        // regenLocked becomes the timed argument and dispensable is always false for indexes made
        // here.
        result = createIndex(name, flags, keyFactory, valueFactory, valueMerger, initialSize, maxCompactFreq, regenLocked, false, flags2);
        indexes.put(name, result);
        return result;
    }

    /**
     * Creates a new index.  Override this method to change the type or
     * behaviour of the indexes which are created with openIndex(....).
     *
     * @return the new index
     */
    protected CdbIndex3 createIndex(String name, int flags2, ObjectSerializer keySerializer, ObjectSerializer valueSerializer, CdbValueCodec merger, int sizeHint, long maxRegenTime, boolean timed, boolean dispensable, int modelOnly)
    {
        // A timed index gets this factory as its CdbLock, any other index gets null.
        return CdbIndex3.open(name, flags2, keySerializer, valueSerializer, merger, sizeHint, maxRegenTime, getConfig(), timed ? this : null, dispensable, false, modelOnly);
    }

    /**
     * Gets the index from the factory given the name.
     *
     * @param name the name of the index to be retrieved
     * @return the index created under this name, or null for none or for a
     *         null or empty name
     */
    public final CdbIndex3 getIndex(String name)
    {
        if (name == null || name.length() == 0) {
            return null;
        }
        return (CdbIndex3)indexes.get(name);
    }

    /**
     * Retrieves an array of all of the indexes which are currently known to the
     * factory.
     *
     * @return an array of indexes
     */
    public final synchronized CdbIndex3[] getAllIndexes()
    {
        // Entries are only added in openIndex and removed in destroyAll, both synchronized like
        // this method, so the size and the enumeration agree while the lock is held.
        final CdbIndex3[] result = new CdbIndex3[indexes.size()];
        final Enumeration keys = indexes.keys();
        for (int i = 0; i < result.length
            && Checks.guard(-2009379786432483634L, new Object[0], keys.hasMoreElements()); ++i) {
            result[i] = getIndex((String)keys.nextElement());
        }
        return result;
    }

    public final synchronized void destroyAll()
    {
        // destroyAll clears the flag set by checkpoint(), destroys every registered index and then
        // empties the table.
        closed = false;

        final Enumeration keys = indexes.keys();
        while (keys.hasMoreElements()) {
            CdbIndex3 i = getIndex((String)keys.nextElement());
            if (i != null) {
                i.destroy();
            }
        }
        // Cleared only after the walk, so the enumeration above sees every entry.
        indexes.clear();
    }

    /**
     * Does nothing by default.
     */
    public void finishSwap()
    {
    }
    
    /**
     * Handles a received lock record.  A first byte of zero marks a swap
     * request, which is passed to the index and answered when the resulting
     * value is in the range 1 to 3; otherwise the value is passed on to the
     * index as a switch step.
     *
     * @param comm the received record
     */
    public final void writeRecordBytes(byte[] comm)
    {
        // Record layout: byte 0 is 0 for a swap request and anything else for a switch step, byte
        // 1 is the value read unsigned (0 to 255), and the UTF-8 name fills the rest. A record
        // shorter than two bytes throws ArrayIndexOutOfBoundsException.
        final boolean isSwap = (comm[0] == 0);
        int newSwap = comm[1] & 0xff;
        // The index name follows the two header bytes.
        final String checkName = AppUtils.decodeUtf8Range(comm, 2, comm.length - 2, false);
        final CdbIndex3 i = getIndex(checkName);
        if (isSwap) {
            if (i != null) {
                // The index may adjust the requested value.
                newSwap = i.swapIndex(newSwap);
            }
            else if (newSwap > 0 && newSwap < 4) {
                // Logged when no index has this name but the value would still be answered below.
                AppUtils.logEntry(4826869862914574356L, new Object[] {
                    String.valueOf(checkName), String.valueOf(newSwap)
                });
            }
            // The reply reuses the received array with the name bytes unchanged. Byte 0 becomes 1
            // so the receiver handles it as a switch step and not as another swap request. Values
            // outside 1 to 3 get no reply.
            if (newSwap > 0 && newSwap < 4) {
                AppUtils.logEntry(-8213019085649124107L, new Object[] {
                    String.valueOf(checkName), String.valueOf(newSwap)
                });
                comm[0] = 1;
                comm[1] = (byte)newSwap;
                sendCommand(comm);
                return;
            }
        }
        else {
            if (Checks.guard(-2771427246829317734L, new Object[] {
                String.valueOf(checkName), String.valueOf(newSwap)
            }, i != null)) {
                i.switchStep(newSwap);
            }
        }
    }

    /**
     * Sends a swap request for the named index with the given flags.
     * 
     * @param name the name of the index
     * @param flags the flags to send
     * @return the result of sendCommand
     */
    public final boolean hasLock(final String name, final int flags)
    {
    	// Builds a record of [0, low byte of flags, UTF-8 name]. Only the low 8 bits of flags are
    	// sent, so flags 0x102 arrives as 2.
    	byte[] encode = AppUtils.encodeUtf8(name, false);
        final byte[] newComm = new byte[2 + encode.length];
        // the first byte says that this is a swap command.
        System.arraycopy(encode, 0, newComm, 2, encode.length);
        newComm[0] = 0;
        newComm[1] = (byte)flags;
        return sendCommand(newComm);
    }

    /**
     * Attempts to send the given lock command.  Must return false instead of
     * throwing if it cannot be sent.
     *
     * @param comm
     *          the command to send
     * @return true if and only if the command was sent
     */
    protected abstract boolean sendCommand(byte[] comm);

    /**
     * Handles a received regeneration record: the first byte is the priority
     * flag, the rest is the index name.
     *
     * @param comm the received record
     */
    public final void deleteRecordBytes(byte[] comm)
    {
        // Any non-zero first byte counts as true.
        final boolean needPersistance = comm[0] != 0;
        final String table = AppUtils.decodeUtf8Range(comm, 1, comm.length - 1, false);
        regenerate(table, needPersistance);
    }

    /**
     * Regenerates the named index.
     *
     * @param name the name of the index to be regenerated
     * @param priority the flag received with the request
     */
    protected abstract void regenerate(String name, boolean priority);

    /**
     * Sends a regeneration command for the named index.
     *
     * @param name the name of the index
     * @param priority the flag sent in the first byte
     * @return the result of sendDropCommand
     */
    protected final boolean sendRegenCommand(final String name, final boolean priority)
    {
    	// Builds a record of [1 or 0, UTF-8 name], the layout read by deleteRecordBytes.
    	byte[] encode = AppUtils.encodeUtf8(name, false);
        final byte[] newComm = new byte[1 + encode.length];
        // the first byte holds the priority flag.
        System.arraycopy(encode, 0, newComm, 1, encode.length);
        newComm[0] = (byte)(priority ? 1 : 0);
        return sendDropCommand(newComm);
    }

    /**
     * Attempts to send the given regeneration command.  Must return false
     * instead of throwing if it cannot be sent.
     *
     * @param comm
     *          the command to send
     * @return true if and only if the command was sent
     */
    protected abstract boolean sendDropCommand(byte[] comm);
}
