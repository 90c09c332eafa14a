package unnamed;

/**
 * First job of the foreground's task queue: loads the chat list from the
 * message store and, once it is loaded, lets the main screen show it.
 */
final class InitTask extends SafeTask {
    private final ChatSessionManager app;

    InitTask(ChatSessionManager app, String name) {
        super(name);
        this.app = app;
    }

    protected final void execute() {
        this.app.getConnection().loadAll(this.app.getStore());
        this.app.foreground.exchange(Boolean.TRUE);
        MainScreen mainScreen = this.app.getMainScreen();
        if (mainScreen != null) {
            mainScreen.returnToChats();
        }
    }
}
