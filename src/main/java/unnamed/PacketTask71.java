package unnamed;

/**
 * Packet 71 from the background MIDlet: a full-size profile photo asked for
 * by the {@link ImagePreviewScreen} was stored. Payload: the photo's id.
 */
final class PacketTask71 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask71(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        String url = AppUtils.decodeUtf8(this.data, false);
        if (this.listener instanceof ImagePreviewScreen) {
            ((ImagePreviewScreen)this.listener).onFileChanged(url);
        }
    }
}
