/*
 * Write listener that forwards each chunk to the inner stream, feeds the same bytes to a digest
 * and counts them. getHash turns the digest into a string once and caches it. Cancellation is
 * taken from the owning message.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class HashingOutputStream implements StreamWriteListener {
    private long byteCount;
    private OutputStream target;
    private Digest3 digest;
    private String hashHex;
    private final EncryptedMediaMessage owner;

    HashingOutputStream(EncryptedMediaMessage owner, OutputStream inner) {
        this.owner = owner;
        this.byteCount = 0L;
        this.hashHex = null;
        this.target = inner;
        this.digest = new Digest3();
    }

    // Writes the first length bytes of data; the offset is not used
    public final void write(OutputStream stream, byte[] data, int offset, int length) throws IOException {
        this.target.write(data, 0, length);
        this.digest.update(data, 0, length);
        this.byteCount += (long)length;
    }

    public final boolean isCancelled() {
        return this.owner.isCancelled();
    }

    /**
     * Computed on the first call and cached, so bytes written after that call are not reflected in
     * the result.
     */
    public final synchronized String getHash() {
        if (this.hashHex == null) {
            this.hashHex = AppUtils.digestToString(this.digest);
        }
        return this.hashHex;
    }

    public final long getByteCount() {
        return this.byteCount;
    }
}
