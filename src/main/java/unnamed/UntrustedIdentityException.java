package unnamed;

/** A message from an identity key other than the one we trust for its sender. */
public final class UntrustedIdentityException extends Exception {

    public UntrustedIdentityException(String message) {
        super(message);
    }
}
