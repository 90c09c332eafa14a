package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a media file encrypted as {@link MediaOutputStream} writes it and
 * gives the plain bytes: the media key is expanded with the given info into
 * IV, AES key and MAC key; the 10-byte MAC at the end is checked when the
 * end is reached (a file that fails it gives IOException).
 */
public final class DecryptingInputStream extends InputStream {

    private static final int MAC_LENGTH = 10;

    private final InputStream in;
    private final Cipher cipher;
    private final Hmac mac;
    private long cipherLeft;
    private byte[] plain = new byte[0];
    private int plainPos;
    private boolean ended;

    /**
     * @param encryptedLength the length of the encrypted file, MAC included
     */
    public DecryptingInputStream(InputStream in, byte[] mediaKey, byte[] info, long encryptedLength) throws IOException {
        this.in = in;
        this.cipherLeft = encryptedLength - MAC_LENGTH;
        byte[] keys = new KeyDerivation().deriveSecrets(mediaKey, info, 80);
        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys, 16, 32, "AES"), new IvParameterSpec(keys, 0, 16));
        } catch (Exception e) {
            throw new IOException(new StringBuffer().append("cannot decrypt: ").append(e).toString());
        }
        byte[] macKey = new byte[32];
        System.arraycopy(keys, 48, macKey, 0, 32);
        this.mac = new Hmac(macKey);
        this.mac.update(keys, 0, 16);
    }

    public final int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        while (this.plainPos >= this.plain.length) {
            if (this.ended) {
                return -1;
            }
            fill();
        }
        int n = Math.min(len, this.plain.length - this.plainPos);
        System.arraycopy(this.plain, this.plainPos, b, off, n);
        this.plainPos += n;
        return n;
    }

    private void fill() throws IOException {
        this.plainPos = 0;
        try {
            if (this.cipherLeft <= 0L) {
                byte[] last = new byte[16];
                int n = this.cipher.doFinal(new byte[0], 0, 0, last, 0);
                checkMac();
                this.plain = new byte[n];
                System.arraycopy(last, 0, this.plain, 0, n);
                this.ended = true;
                return;
            }
            byte[] chunk = new byte[(int) Math.min(2048L, this.cipherLeft)];
            int n = this.in.read(chunk, 0, chunk.length);
            if (n < 0) {
                throw new IOException("encrypted file is short");
            }
            this.cipherLeft -= n;
            this.mac.update(chunk, 0, n);
            byte[] out = new byte[n + 16];
            int m = this.cipher.update(chunk, 0, n, out, 0);
            this.plain = new byte[m];
            System.arraycopy(out, 0, this.plain, 0, m);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    private void checkMac() throws IOException {
        byte[] expected = new byte[this.mac.getMacSize()];
        this.mac.doFinal(expected, 0);
        byte[] tag = new byte[MAC_LENGTH];
        if (AppUtils.readInto(this.in, tag) != MAC_LENGTH) {
            throw new IOException("encrypted file has no MAC");
        }
        for (int i = 0; i < MAC_LENGTH; i++) {
            if (tag[i] != expected[i]) {
                throw new IOException("MAC of the encrypted file does not match");
            }
        }
    }

    public final void close() throws IOException {
        this.in.close();
    }
}
