/*
 * Holds a record of string, byte-array, numeric and boolean values, each with a presence flag
 * raised by its setter or by readFrom. writeTo sends only flagged values, so a caller controls the
 * output by choosing which setters to call. Its field numbering differs from the image record's:
 * the long is field 4, the int field 5 and the boolean field 6.
 */
package unnamed;

import java.io.IOException;

public final class Info implements ByteStreamable {
    
    private String title;
    private boolean titleSet;
    private String summary;
    private boolean summarySet;
    private byte[] thumbnail;
    private boolean thumbnailSet;
    private long timestamp;
    private boolean timestampSet;
    private int size;
    private boolean sizeSet;
    private boolean enabled;
    private boolean enabledSet;
    private byte[] data;
    private boolean dataSet;
    
    public Info() {
    }
    
    public final String getTitle() {
        return title;
    }
    
    public final void setTitle(String title) {
        this.title = title;
        titleSet = true;
    }
    
    public final String getSummary() {
        return summary;
    }
    
    public final void setSummary(String summary) {
        this.summary = summary;
        summarySet = true;
    }
    
    public final byte[] getThumbnail() {
        return thumbnail;
    }
    
    public final void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
        thumbnailSet = true;
    }
    
    public final long getTimestamp() {
        return timestamp;
    }
    
    /**
     * Any value, 0 included, marks the timestamp present for writeTo.
     */
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        timestampSet = true;
    }
    
    public final int getSize() {
        return size;
    }
    
    public final void setSize(int size) {
        this.size = size;
        sizeSet = true;
    }
    
    public final boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Setting false still marks the field present, so writeTo emits writeBool(6, false) rather
     * than dropping it.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        enabledSet = true;
    }
    
    public final byte[] getData() {
        return data;
    }
    
    public final void setData(byte[] data) {
        this.data = data;
        dataSet = true;
    }
    
    /**
     * Flagged fields are written in ascending number order from 1 to 7, each with the writer that
     * matches its type.
     */
    public final void writeTo(Output output) throws IOException {
        if (titleSet) {
            output.writeString(1, title);
        }
        if (summarySet) {
            output.writeString(2, summary);
        }
        if (thumbnailSet) {
            output.writeBytes(3, thumbnail);
        }
        if (timestampSet) {
            output.writeInt64(4, timestamp);
        }
        if (sizeSet) {
            output.writeUInt32(5, size);
        }
        if (enabledSet) {
            output.writeBool(6, enabled);
        }
        if (dataSet) {
            output.writeBytes(7, data);
        }
    }
    
    /**
     * Stops at tag 0. Tags 32, 40 and 48 are fields 4, 5 and 6 times 8 plus 0, read with the same
     * numeric and boolean readers that writeTo pairs with those fields. Tags 10, 18, 26 and 58 are
     * fields 1, 2, 3 and 7 times 8 plus 2. Anything else is skipped, and repeats overwrite.
     */
    public final void readFrom(FieldReader input) throws IOException {
        while (true) {
            int tag;
            switch (tag = input.readTag()) {
                case 0:
                    return;
                case 10:
                    title = input.readString();
                    titleSet = true;
                    break;
                case 18:
                    summary = input.readString();
                    summarySet = true;
                    break;
                case 26:
                    thumbnail = input.readBytes();
                    thumbnailSet = true;
                    break;
                case 32:
                    timestamp = input.readInt64();
                    timestampSet = true;
                    break;
                case 40:
                    size = input.readUInt32();
                    sizeSet = true;
                    break;
                case 48:
                    enabled = input.readBool();
                    enabledSet = true;
                    break;
                case 58:
                    data = input.readBytes();
                    dataSet = true;
                    break;
                default:
                    input.skipField(tag);
            }
        }
    }
}
