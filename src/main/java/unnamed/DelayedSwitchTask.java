package unnamed;

final class DelayedSwitchTask extends SafeThread {
    private final String chatId;
    private final App owner;

    DelayedSwitchTask(App owner, String name, String chatId) {
        super(name);
        this.owner = owner;
        this.chatId = chatId;
    }

    public final void execute() {
        long delay = 0L;
        if (this.chatId != null) {
            if (this.chatId.equals(AppPaths.wildcardPattern)) {
                delay = 0L;
            } else {
                this.owner.syncLock.setTemporarily(Boolean.TRUE, 5000L);
                delay = 2333L;
            }
        } else {
            App.getKeyLock(this.owner).setTemporarily(Boolean.TRUE, 4000L);
            delay = 750L;
        }
        try {
            Thread.sleep(delay);
        }
        catch (Exception e) {
        }
        if (!App.isInitialized(this.owner)) {
            return;
        }
        long started = System.currentTimeMillis();
        this.owner.getFavorites().load();
        AppUtils.logEntry(-8139787137249161519L, new Object[]{new StringBuffer().append(System.currentTimeMillis() - started).toString()});
        if (App.getMainScreenOf(this.owner) != null && App.getMainScreenOf(this.owner) == this.owner.getScreen()) {
            App.getMainScreenOf(this.owner).showView(App.getMainScreenOf(this.owner).activeView, false);
            return;
        }
        Screen current = this.owner.getScreen();
        if (current != null && current instanceof ConversationScreen) {
            ((ConversationScreen)current).updateBlockedState();
        }
    }
}
