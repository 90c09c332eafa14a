package unnamed;

/** The server refused our new signed pre-key; the rotation stays due and is tried again. */
final class RotatePreKeyErrTask extends SendTask {

    private final int code;
    private final SignedPreKey signedPreKey;

    RotatePreKeyErrTask(KeyManager owner, String name, int code, SignedPreKey signedPreKey) {
        super(name);
        this.code = code;
        this.signedPreKey = signedPreKey;
    }

    public final boolean run() {
        AppUtils.logEntry(2853357219618787410L, new Object[] { String.valueOf(code),
                String.valueOf(signedPreKey != null ? ByteUtils.readInt24(signedPreKey.id, 0) : -1) });
        return true;
    }
}
