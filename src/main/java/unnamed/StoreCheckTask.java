package unnamed;

/**
 * Packet 101 from the background MIDlet: the server refused to send a new
 * registration code for now and the background stored when it may be asked
 * again; the countdown screen shows the wait.
 */
final class StoreCheckTask extends BaseTask {
    private final ChatSessionManager app;

    StoreCheckTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.setScreen(new CodeCountdownScreen());
    }
}
