package unnamed;

/**
 * Packet 122 from the background MIDlet: the result of a developer command.
 * Payload: the text, shown over the current screen.
 */
final class ShowDevResultTask extends BaseTask {
    private final ChatSessionManager app;

    ShowDevResultTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        Dialogs.showInfo(AppUtils.decodeUtf8(this.data, false), this.app.getCurrentScreen());
    }
}
