/*
 * Wraps a platform MD5 MessageDigest behind the Digest interface. digest finishes the hash into a
 * scratch buffer and returns a copy trimmed to the bytes written, 16 for MD5, or null if finishing
 * fails.
 */
package unnamed;

import java.security.MessageDigest;

public final class Md5Digest implements Digest {
    private MessageDigest messageDigest;

    public Md5Digest() {
        try {
            messageDigest = MessageDigest.getInstance("md5");
        }
        catch (Exception e) {
        }
    }

    public final void reset() {
        messageDigest.reset();
    }

    public final void update(byte[] b) {
        messageDigest.update(b, 0, b.length);
    }

    public final byte[] digest() {
        byte[] b = new byte[128];
        int size;
        try {
            size = messageDigest.digest(b, 0, b.length);
        }
        catch (Exception e) {
            return null;
        }
        byte[] d = new byte[size];
        System.arraycopy(b, 0, d, 0, d.length);
        return d;
    }
}
