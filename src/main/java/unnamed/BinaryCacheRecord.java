/*
 * Serializes a string key and an optional byte payload into one byte array and restores them. A
 * null or empty payload both come back as null data. No id or timestamp is stored: their getters
 * return -1 and the key acts as the identifier. I/O errors are logged, not thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BinaryCacheRecord implements Record {

    public String key;
    public byte[] data;

    public final int getId(){
        return -1;
    }

    public final long getTimestamp(){
        return -1;
    }

    public final String getIdString(){
        return key;
    }

    // Layout: key as modified UTF-8, then the data length and the data bytes.
    public final byte[] toBytes(){

        // Without a key, callers get null, the same result as a failed write.
        if (key == null) {
            return null;
        }

        byte[] retVal = null;
        DataOutputStream out = null;
        ByteArrayOutputStream bo = null;
        try {
            bo = new ByteArrayOutputStream();
            out = new DataOutputStream(bo);

            out.writeUTF(key);
            // A null payload is written as length 0, so key "a" with null data encodes to 2+1+4 =
            // 7 bytes.
            out.writeInt(data != null ? data.length : 0);
            if (data != null) {
                out.write(data);
            }
            out.flush();
            bo.flush();

            retVal = bo.toByteArray();
        } catch (IOException e) {
            AppUtils.logEntry(-1019764344710305939L, new Object[]{"" + e});
        } finally {
            AppUtils.closeOutput(out);
            AppUtils.closeOutput(bo);
        }
        return retVal;
    }

    /**
     * The parameter hides the field, so the payload is assigned through this.data.
     */
    public final void fromBytes(byte[] data){

        DataInputStream in = null;
        ByteArrayInputStream bi = null;

        try {
            bi = new ByteArrayInputStream(data);
            in = new DataInputStream(bi);

            key = in.readUTF();
            int bytes_read = 0, data_length;

            // Cleared first, so a zero or negative length leaves no stale array.
            this.data = null;
            if ((data_length = in.readInt()) > 0) {
                this.data = new byte[data_length];
                bytes_read = in.read(this.data, 0, data_length);
                // A short read leaves the record without data.
                if (bytes_read != data_length) {
                    this.data = null;
                }
            }

        } catch (IOException e) {
            AppUtils.logEntry(8931881684869233454L, new Object[]{"" + e});
        } finally {
            AppUtils.closeInput(in);
            AppUtils.closeInput(bi);
        }
    }

}
