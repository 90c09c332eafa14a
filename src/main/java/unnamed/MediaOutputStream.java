package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a media file as it is written: the 32-byte media key is expanded
 * (HKDF, {@link MediaTypes#typeDigest(byte)} of the file's media type, as
 * {@link ImageDecryptor} expands it) into an IV, an
 * AES-256 key and a MAC key; the file is AES-CBC (PKCS#5 padding) and ends
 * with the first 10 bytes of the HMAC-SHA256 of IV and ciphertext. The
 * SHA-256 of all bytes written is kept as the encrypted file's hash.
 */
public final class MediaOutputStream extends OutputStream {

    private static final int MAC_LENGTH = 10;

    private final OutputStream out;
    private final Cipher cipher;
    private final Hmac mac;
    private final Digest3 digest = new Digest3();
    private byte[] fileHash;

    public MediaOutputStream(OutputStream out, byte[] mediaKey, byte mediaType) throws IOException {
        this.out = out;
        byte[] keys = new KeyDerivation().deriveSecrets(mediaKey, MediaTypes.typeDigest(mediaType), 80);
        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 16, 32, "AES"), new IvParameterSpec(keys, 0, 16));
        } catch (Exception e) {
            throw new IOException(new StringBuffer().append("cannot encrypt: ").append(e).toString());
        }
        byte[] macKey = new byte[32];
        System.arraycopy(keys, 48, macKey, 0, 32);
        this.mac = new Hmac(macKey);
        this.mac.update(keys, 0, 16);
    }

    public final void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    public final void write(byte[] data, int off, int len) throws IOException {
        if (this.fileHash != null) {
            throw new IOException("stream finished");
        }
        byte[] encrypted = new byte[len + 16];
        int n;
        try {
            n = this.cipher.update(data, off, len, encrypted, 0);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        emit(encrypted, n);
    }

    private void emit(byte[] encrypted, int n) throws IOException {
        this.mac.update(encrypted, 0, n);
        this.digest.update(encrypted, 0, n);
        this.out.write(encrypted, 0, n);
    }

    /** Writes the last block and the MAC; nothing can be written after. */
    private void finish() throws IOException {
        if (this.fileHash != null) {
            return;
        }
        byte[] last = new byte[16];
        int n;
        try {
            n = this.cipher.doFinal(new byte[0], 0, 0, last, 0);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        emit(last, n);
        byte[] tag = new byte[this.mac.getMacSize()];
        this.mac.doFinal(tag, 0);
        this.digest.update(tag, 0, MAC_LENGTH);
        this.out.write(tag, 0, MAC_LENGTH);
        this.out.flush();
        this.fileHash = new byte[this.digest.getDigestSize()];
        this.digest.doFinal(this.fileHash, 0);
    }

    /** Ends the file and returns the SHA-256 of the encrypted file. */
    public final byte[] getDigest() throws IOException {
        finish();
        return this.fileHash;
    }

    public final void flush() throws IOException {
        this.out.flush();
    }

    /** Ends the file; the stream written to stays open. */
    public final void close() throws IOException {
        finish();
    }
}
