/*
 * Converts a CapRecord to and from 16 bytes: caps, then timestamp, each written as a big-endian
 * long by DataOutputStream. Write failures are logged and return null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class CapRecordSerializer implements ObjectSerializer {

    public final byte[] serialize(Object value) {
        // Any other type, including null, is not written and returns null.
        if (!(value instanceof CapRecord)) {
            return null;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            CapRecord rec = (CapRecord) value;
            dos.writeLong(rec.caps);
            dos.writeLong(rec.timestamp);
            return baos.toByteArray();
        } catch (IOException ioe) {
            AppUtils.logEntry(8200178704926529361L, new Object[0]);
            return null;
        }
    }

    public final Object deserialize(byte[] data) {
        // On a read failure, whatever was read is kept. If caps could not be read it stays -1,
        // whose 0x100000 bit makes the record invalid, and an unread timestamp stays 0.
        long capsVal = -1L;
        long tsVal = 0L;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            capsVal = dis.readLong();
            tsVal = dis.readLong();
        } catch (IOException ioe) {
            AppUtils.logEntry(1496662051244433765L, new Object[0]);
        }
        return new CapRecord(capsVal, tsVal);
    }
}
