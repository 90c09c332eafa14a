package unnamed;

/** Uploads our pre-keys. */
final class SendPreKeysTask extends SendTask {

    private final KeyManager owner;

    SendPreKeysTask(KeyManager owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final boolean run() {
        KeyManager.sendPreKeysToServerFor(owner);
        return true;
    }
}
