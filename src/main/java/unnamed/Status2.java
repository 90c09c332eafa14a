package unnamed;

import java.io.IOException;

/**
 * The video part of a message (field 9 of Packet): where to download the encrypted
 * file, its type, hash, size and length, and its media key.
 */
public final class Status2 implements ByteStreamable {

    private String url;
    private boolean urlSet;
    private String mimeType;
    private boolean mimeTypeSet;
    private byte[] fileHash;
    private boolean fileHashSet;
    private long fileSize;
    private boolean fileSizeSet;
    private int duration;
    private boolean durationSet;
    private byte[] mediaKey;
    private boolean mediaKeySet;

    public Status2() {
    }

    public final String getUrl() {
        return url;
    }

    public final String getMimeType() {
        return mimeType;
    }

    /** The SHA-256 hash of the file. */
    public final byte[] getFileHash() {
        return fileHash;
    }

    public final long getFileSize() {
        return fileSize;
    }

    /** The length in seconds. */
    public final int getDuration() {
        return duration;
    }

    public final byte[] getMediaKey() {
        return mediaKey;
    }

    /** Sets the parts a sent video has (EncryptTask.buildPlaintext): URL, type, hash, size, length, key. */
    public final void set(String url, String mimeType, byte[] fileHash, long fileSize, int duration, byte[] mediaKey) {
        this.url = url;
        this.urlSet = true;
        this.mimeType = mimeType;
        this.mimeTypeSet = true;
        this.fileHash = fileHash;
        this.fileHashSet = true;
        this.fileSize = fileSize;
        this.fileSizeSet = true;
        this.duration = duration;
        this.durationSet = true;
        this.mediaKey = mediaKey;
        this.mediaKeySet = true;
    }

    public final void writeTo(Output output) throws IOException {
        if (urlSet) {
            output.writeString(1, url);
        }
        if (mimeTypeSet) {
            output.writeString(2, mimeType);
        }
        if (fileHashSet) {
            output.writeBytes(3, fileHash);
        }
        if (fileSizeSet) {
            output.writeInt64(4, fileSize);
        }
        if (durationSet) {
            output.writeUInt32(5, duration);
        }
        if (mediaKeySet) {
            output.writeBytes(6, mediaKey);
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
                case 26:
                    fileHash = input.readBytes();
                    fileHashSet = true;
                    break;
                case 32:
                    fileSize = input.readInt64();
                    fileSizeSet = true;
                    break;
                case 40:
                    duration = input.readUInt32();
                    durationSet = true;
                    break;
                case 50:
                    mediaKey = input.readBytes();
                    mediaKeySet = true;
                    break;
                default:
                    input.skipField(tag);
            }
        }
    }
}
