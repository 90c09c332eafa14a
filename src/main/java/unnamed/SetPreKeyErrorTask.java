package unnamed;

/** The server refused our pre-keys: they are sent again a few times, then the waiting retries go out anyway. */
final class SetPreKeyErrorTask extends SendTask {

    private static final int MAX_UPLOADS = 3;

    private final KeyManager owner;
    private final int code;

    SetPreKeyErrorTask(KeyManager owner, String name, int code) {
        super(name);
        this.owner = owner;
        this.code = code;
    }

    public final boolean run() {
        AppUtils.logEntry(7370941316021815232L, new Object[] { String.valueOf(code), String.valueOf(KeyManager.getRetryCount(owner)) });
        KeyManager.getFetchedKeys(owner).remove("self");
        if (KeyManager.nextRetryCount(owner) < MAX_UPLOADS) {
            KeyManager.sendPreKeysToServerFor(owner);
        } else {
            KeyManager.sendPendingRetriesFor(owner);
        }
        return true;
    }
}
