/*
 * Reads records from a RecordFile and turns each one into a key stanza node. The constructor opens
 * the file at the given offset and takes its record count only when a next record exists. readNext
 * then parses one record per call as a SessionRecord and strips the first byte of its public key.
 * It builds the node from the record's version-based id and that key. close resets the counts and
 * releases the file.
 */
package unnamed;

import java.io.IOException;

public final class StoredEntryReader implements PreKeyList {

    private RecordFile store;
    private int numRead = 0, numElems = 0;

    public StoredEntryReader(String path, int offset) {
        store = null;
        try {
            if (false) throw new IOException();
            store = new RecordFile(path, offset);
            // An empty or unreadable file leaves numElems at 0, so readNext returns null at once.
            if (store != null && store.hasNext() && store.numRecords > 0)
                numElems = store.numRecords;
        } catch (IOException e) {
            AppUtils.logEntry(4873064633553745239L, new Object[]{e+""});
            close();
            store = null;
        }
    }

    public final int getNumElems() {
        return numElems;
    }

    public final StanzaNode readNext() {
        if ((store != null) && numRead < numElems) {
            try {
                if (false) throw new IOException();
                byte[] entryData = store.readRecord();
                numRead++;

                // numRead advances before this check, so a null record still uses up one of the
                // numElems reads.
                if(entryData == null)
                    return null;

                /*
                 * now create the node
                */
                SignedPreKey entry = parseEntry(entryData);
                StanzaNode node =  StanzaProcessor.buildKeyNode(entry.id, entry.value);
                return node;
            } catch (IOException e) {
                AppUtils.logEntry(-875593289482344808L, new Object[] {e+""});
                // close sets numElems to 0 and drops the store, so every later call returns null.
                close();
            }
        }
        return null;
    }

    private static SignedPreKey parseEntry(byte[] data) {
        SessionRecord entry = new SessionRecord();
        entry.load(data);
        /*
         * serialized public key without its first byte
        */
        SerializedSession serializedEntry = entry.session;
        byte[] indexKeyBytesWithByte = serializedEntry.toSessionRecord().getPublicKey().serialize();
        // The first byte of the serialized key is dropped; for example, 33 bytes become 32.
        byte[] identityKey = new byte[indexKeyBytesWithByte.length - 1];
        System.arraycopy(indexKeyBytesWithByte, 1, identityKey, 0, identityKey.length);

        // No signature is included in this payload, only the id bytes and the trimmed key.
        SignedPreKey payload = new SignedPreKey(ByteUtils.int24ToBytes(entry.getId()), identityKey, null);

        return payload;
    }

    public final void close() {
        // Resetting both counts makes readNext return null after close, even if store was already
        // null.
        numRead = 0;
        numElems = 0;
        if (store != null) {
            store.close();
            store = null;
        }
    }
}
