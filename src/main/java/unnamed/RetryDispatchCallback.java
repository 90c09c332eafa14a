package unnamed;

/** A message was sent again: it needs no further retry. */
final class RetryDispatchCallback implements DoneCallback {

    private final KeyManager owner;
    private final Message message;

    RetryDispatchCallback(KeyManager owner, Message message) {
        this.owner = owner;
        this.message = message;
    }

    public final void onComplete() {
        synchronized (KeyManager.getLock(owner)) {
            KeyManager.getSenderRetries(owner).remove(message.key);
        }
        AppUtils.logEntry(5083264317006296047L, new Object[] { String.valueOf(message.key), String.valueOf(message.retryLevel) });
    }
}
