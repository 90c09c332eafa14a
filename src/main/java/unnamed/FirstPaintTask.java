package unnamed;

/**
 * Runs on the UI thread after the first screen was painted: from then on
 * screens no longer report their first paint.
 */
final class FirstPaintTask extends Action {
    private final ChatSessionManager app;

    FirstPaintTask(ChatSessionManager app, String name) {
        super(name);
        this.app = app;
    }

    public final void perform() {
        this.app.paused.exchange(Boolean.TRUE);
    }
}
