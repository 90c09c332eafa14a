package unnamed;

/** Gets the plaintext of a decrypted message before the session that decrypted it is saved. */
public interface DecryptCallback {

    public void deliver(byte[] plaintext);
}
