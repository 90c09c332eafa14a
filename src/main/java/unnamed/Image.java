/*
 * Carries an image record in tagged form. Setters store a value and mark it present, writeTo emits
 * only marked fields, and readFrom fills values and marks from a stream. kind, width and height
 * have no setter, so only readFrom can set them.
 */
package unnamed;

import java.io.IOException;

public final class Image implements ByteStreamable {
    
    private String id;
    private boolean idSet;
    private String version;
    private boolean versionSet;
    private String kind;
    private boolean kindSet;
    private byte[] content;
    private boolean contentSet;
    private long size;
    private boolean sizeSet;
    private int width;
    private boolean widthSet;
    private int height;
    private boolean heightSet;
    private byte[] data;
    private boolean dataSet;
    private byte[] signature;
    private boolean signatureSet;
    
    public Image() {
    }
    
    public final String getId() {
        return id;
    }
    
    /**
     * The flag is raised even for a null or empty id, so writeTo will still pass it to
     * writeString.
     */
    public final void setId(String id) {
        this.id = id;
        idSet = true;
    }
    
    public final String getVersion() {
        return version;
    }
    
    public final void setVersion(String version) {
        this.version = version;
        versionSet = true;
    }
    
    public final String getKind() {
        return kind;
    }
    
    public final byte[] getContent() {
        return content;
    }
    
    public final void setContent(byte[] content) {
        this.content = content;
        contentSet = true;
    }
    
    public final long getSize() {
        return size;
    }
    
    /**
     * A size of 0 passed here is still written, because presence comes from the flag and not from
     * the value.
     */
    public final void setSize(long size) {
        this.size = size;
        sizeSet = true;
    }
    
    public final byte[] getData() {
        return data;
    }
    
    public final void setData(byte[] data) {
        this.data = data;
        dataSet = true;
    }
    
    public final byte[] getSignature() {
        return signature;
    }
    
    public final void setSignature(byte[] signature) {
        this.signature = signature;
        signatureSet = true;
    }
    
    /**
     * Marked fields go out in ascending number order, 1 through 8 and then 16. size goes through
     * writeInt64, while width and height go through writeUInt32.
     */
    public final void writeTo(Output output) throws IOException {
        if (idSet) {
            output.writeString(1, id);
        }
        if (versionSet) {
            output.writeString(2, version);
        }
        if (kindSet) {
            output.writeString(3, kind);
        }
        if (contentSet) {
            output.writeBytes(4, content);
        }
        if (sizeSet) {
            output.writeInt64(5, size);
        }
        if (widthSet) {
            output.writeUInt32(6, width);
        }
        if (heightSet) {
            output.writeUInt32(7, height);
        }
        if (dataSet) {
            output.writeBytes(8, data);
        }
        if (signatureSet) {
            output.writeBytes(16, signature);
        }
    }
    
    /**
     * Loops until tag 0. Each case value is the field number times 8, plus 0 for numbers or plus 2
     * for strings and bytes. So 40, 48 and 56 are size, width and height as fields 5, 6 and 7, and
     * 130 is field 16, the signature. Other tags go to skipField, and a repeated tag replaces the
     * earlier value.
     */
    public final void readFrom(FieldReader input) throws IOException {
        while (true) {
            int tag;
            switch (tag = input.readTag()) {
                case 0:
                    return;
                case 10:
                    id = input.readString();
                    idSet = true;
                    break;
                case 18:
                    version = input.readString();
                    versionSet = true;
                    break;
                case 26:
                    kind = input.readString();
                    kindSet = true;
                    break;
                case 34:
                    content = input.readBytes();
                    contentSet = true;
                    break;
                case 40:
                    size = input.readInt64();
                    sizeSet = true;
                    break;
                case 48:
                    width = input.readUInt32();
                    widthSet = true;
                    break;
                case 56:
                    height = input.readUInt32();
                    heightSet = true;
                    break;
                case 66:
                    data = input.readBytes();
                    dataSet = true;
                    break;
                case 130:
                    signature = input.readBytes();
                    signatureSet = true;
                    break;
                default:
                    input.skipField(tag);
            }
        }
    }
}
