/*
 * Holds an attachment record that readFrom fills from a tagged field stream and writeTo writes
 * back out. Each value has a flag recording whether it was read. There are no setters, so a field
 * reaches writeTo's output only after readFrom has read it, and only name and hash have getters.
 */
package unnamed;

import java.io.IOException;

public final class FileAttachment implements ByteStreamable {
    
    /**
     * Each value/flag pair separates an absent field from one holding a default, so a count read
     * as 0 is still written back.
     */
    private String name;
    private boolean nameSet;
    private String path;
    private boolean pathSet;
    private String mimeType;
    private boolean mimeTypeSet;
    private byte[] content;
    private boolean contentSet;
    private long length;
    private boolean lengthSet;
    private int count;
    private boolean countSet;
    private byte[] hash;
    private boolean hashSet;
    private String url;
    private boolean urlSet;
    private byte[] extra;
    private boolean extraSet;
    
    public FileAttachment() {
    }
    
    public final String getName() {
        return name;
    }
    
    public final byte[] getHash() {
        return hash;
    }
    
    /**
     * Flagged fields go out in ascending field-number order, 1 through 8 and then 16.
     */
    public final void writeTo(Output output) throws IOException {
        if (nameSet) {
            output.writeString(1, name);
        }
        if (pathSet) {
            output.writeString(2, path);
        }
        if (mimeTypeSet) {
            output.writeString(3, mimeType);
        }
        if (contentSet) {
            output.writeBytes(4, content);
        }
        if (lengthSet) {
            output.writeInt64(5, length);
        }
        if (countSet) {
            output.writeUInt32(6, count);
        }
        if (hashSet) {
            output.writeBytes(7, hash);
        }
        if (urlSet) {
            output.writeString(8, url);
        }
        if (extraSet) {
            output.writeBytes(16, extra);
        }
    }
    
    /**
     * Reads tags until readTag returns 0. Each case value is the field number that writeTo uses,
     * times 8, plus 2 for strings and bytes or plus 0 for numbers: 10 is field 1, 40 is field 5,
     * 58 is field 7 and 130 is field 16. Unrecognised tags go to skipField. A repeated tag
     * overwrites the earlier value.
     */
    public final void readFrom(FieldReader input) throws IOException {
        while (true) {
            int tag;
            switch (tag = input.readTag()) {
                case 0:
                    return;
                case 10:
                    name = input.readString();
                    nameSet = true;
                    break;
                case 18:
                    path = input.readString();
                    pathSet = true;
                    break;
                case 26:
                    mimeType = input.readString();
                    mimeTypeSet = true;
                    break;
                case 34:
                    content = input.readBytes();
                    contentSet = true;
                    break;
                case 40:
                    length = input.readInt64();
                    lengthSet = true;
                    break;
                case 48:
                    count = input.readUInt32();
                    countSet = true;
                    break;
                case 58:
                    hash = input.readBytes();
                    hashSet = true;
                    break;
                case 66:
                    url = input.readString();
                    urlSet = true;
                    break;
                case 130:
                    extra = input.readBytes();
                    extraSet = true;
                    break;
                default:
                    input.skipField(tag);
            }
        }
    }
}
