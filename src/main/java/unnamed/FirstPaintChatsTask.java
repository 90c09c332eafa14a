package unnamed;

/**
 * Runs on the UI thread after the main screen painted the chat list for the
 * first time: marks the start-up as done, so that the log is written through
 * from now on.
 */
final class FirstPaintChatsTask extends Action {
    private final ChatSessionManager app;

    FirstPaintChatsTask(ChatSessionManager app, String name) {
        super(name);
        this.app = app;
    }

    public final void perform() {
        ChatSessionManager.getKeyLock(this.app).exchange(Boolean.TRUE);
    }
}
