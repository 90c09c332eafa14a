/*
 * Adapts a SignedPreKey2 to Record so a RecordStore can persist it: toBytes serializes the key,
 * load rebuilds it, and the id and timestamp come from the key itself.
 */
package unnamed;

import java.io.IOException;

public final class PreKeyRecord implements Record {

    public SignedPreKey2 preKey;

    public final byte[] toBytes() {
        if (preKey != null)
            return preKey.serialize();
        return null;
    }

    public final void load(byte[] data) {
        // A null array clears the key instead of parsing.
        if (data != null)
            try {
                if (false) throw new IOException();
                preKey = new SignedPreKey2(data);
            } catch (IOException e) {
                AppUtils.logEntry(2156371632238035503L, new Object[] {e+""});
            }
        else
            preKey = null;
    }

    public final int getId() {
        // With no key loaded the id is -1 and the id string is null.
        if (preKey != null)
            return preKey.getId();
        return -1;
    }

    public final String getIdString() {
        if (preKey != null)
            return Integer.toString(preKey.getId());
        return null;
    }

    public final long getTimestamp() {
        return preKey != null ? preKey.getTimestamp() : -1;
    }
}
