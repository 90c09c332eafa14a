package unnamed;

/**
 * Packet 115 from the background MIDlet: the account's phone number
 * changed. Payload: the new number; the background has stored it, and the
 * foreground takes its own id from the stored account.
 */
final class StringTask extends BaseTask {
    private final ChatSessionManager app;

    StringTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.refreshOwnJid();
    }
}
