package unnamed;

/**
 * Packet 91 from the background MIDlet: the phone's notifications enabler
 * is missing or out of date; the foreground installs it from the current
 * screen.
 */
final class PacketTask91 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask91(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        Screen current = this.app.getCurrentScreen();
        if (current != null) {
            NotificationInstallListener.checkNotifications(current.createDisplayable());
        }
    }
}
