package unnamed;

import java.io.IOException;

/**
 * The image of an end-to-end encrypted message: where the encrypted file is,
 * its key and hash, and a small preview (fields as the sender writes them).
 */
public final class ImageMessage implements ByteStreamable {

    private String url;
    private boolean urlSet;
    private String mimeType;
    private boolean mimeTypeSet;
    private byte[] fileHash;
    private boolean fileHashSet;
    private long fileSize;
    private boolean fileSizeSet;
    private byte[] mediaKey;
    private boolean mediaKeySet;
    private byte[] data;
    private boolean dataSet;

    public ImageMessage() {
    }

    public final String getUrl() {
        return url;
    }

    public final String getMimeType() {
        return mimeType;
    }

    /** SHA-256 of the plain file. */
    public final byte[] getFileHash() {
        return fileHash;
    }

    /** The file's SHA-256 as base64 text. */
    public final String getSha256() {
        return fileHash == null ? null : new String(Base64Codec.encode(fileHash));
    }

    public final long getFileSize() {
        return fileSize;
    }

    public final byte[] getMediaKey() {
        return mediaKey;
    }

    /** The preview: a small JPEG. */
    public final byte[] getData() {
        return data;
    }

    public final void writeTo(Output output) throws IOException {
        if (urlSet) {
            output.writeString(1, url);
        }
        if (mimeTypeSet) {
            output.writeString(2, mimeType);
        }
        if (fileHashSet) {
            output.writeBytes(4, fileHash);
        }
        if (fileSizeSet) {
            output.writeInt64(5, fileSize);
        }
        if (mediaKeySet) {
            output.writeBytes(8, mediaKey);
        }
        if (dataSet) {
            output.writeBytes(16, data);
        }
    }

    public final void readFrom(FieldReader input) throws IOException {
        while (true) {
            int tag;
            switch (tag = input.readTag()) {
                case 0:
                    return;
                case 10:
                    url = input.readString();
                    urlSet = true;
                    break;
                case 18:
                    mimeType = input.readString();
                    mimeTypeSet = true;
                    break;
                case 34:
                    fileHash = input.readBytes();
                    fileHashSet = true;
                    break;
                case 40:
                    fileSize = input.readInt64();
                    fileSizeSet = true;
                    break;
                case 66:
                    mediaKey = input.readBytes();
                    mediaKeySet = true;
                    break;
                case 130:
                    data = input.readBytes();
                    dataSet = true;
                    break;
                default:
                    input.skipField(tag);
            }
        }
    }
}
