/*
 * Waits for a condition, pauses, and then loads favorites if the session manager is initialized.
 * Afterwards it deactivates the main screen's second tab when the main screen is showing, or
 * otherwise refreshes the blocked state of an open chat screen.
 */
package unnamed;

final class DelayedSwitchTask extends SafeThread {
    private final String chatId;
    private final ChatSessionManager owner;

    DelayedSwitchTask(ChatSessionManager owner, String name, String chatId) {
        super(name);
        this.owner = owner;
        this.chatId = chatId;
    }

    public final void execute() {
        long delay = 0L;
        // There are three cases. The wildcard id has no wait or delay. Any other id waits up to 5
        // s while foreground holds TRUE, then pauses 2333 ms. A null id waits up to 4 s on the key
        // lock, then pauses 750 ms.
        if (this.chatId != null) {
            if (this.chatId.equals(AppPaths.wildcardPattern)) {
                delay = 0L;
            } else {
                this.owner.foreground.waitWhile(Boolean.TRUE, 5000L);
                delay = 2333L;
            }
        } else {
            ChatSessionManager.getKeyLock(this.owner).waitWhile(Boolean.TRUE, 4000L);
            delay = 750L;
        }
        try {
            Thread.sleep(delay);
        }
        catch (Exception e) {
        }
        // The check comes after the delay, so a manager that is not initialized by then gets no
        // favorites load.
        if (!ChatSessionManager.isInitialized(this.owner)) {
            return;
        }
        long started = System.currentTimeMillis();
        this.owner.getFavorites().load();
        AppUtils.logEntry(-8139787137249161519L, new Object[]{new StringBuffer().append(System.currentTimeMillis() - started).toString()});
        if (ChatSessionManager.getMainScreenOf(this.owner) != null && ChatSessionManager.getMainScreenOf(this.owner) == this.owner.getCurrentScreen()) {
            ChatSessionManager.getMainScreenOf(this.owner).deactivateTab(ChatSessionManager.getMainScreenOf(this.owner).secondTab, false);
            return;
        }
        Screen current = this.owner.getCurrentScreen();
        if (current != null && current instanceof ChatScreen) {
            ((ChatScreen)current).updateBlockedState();
        }
    }
}
