package unnamed;

/**
 * Packet 77 from the background MIDlet: a contact's profile photo changed.
 * Payload: the contact. The photo may be fetched again and an open photo
 * of the contact is reloaded.
 */
final class PacketTask77 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask77(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        String jid = AppUtils.decodeUtf8(this.data, false);
        this.app.getStatsCollector().forget(jid);
        ChatSessionManager.getProfilesOf(this.app).remove(jid);
        TaskQueue pictures = this.app.getTaskQueue(); // made when the foreground starts: before, nothing is cached
        if (pictures != null) {
            pictures.forget(TaskQueue.toKey(jid)); // the shown photo is read again
        }
        if (this.listener instanceof ImagePreviewScreen) {
            ((ImagePreviewScreen)this.listener).checkForUpdate();
        }
        if (this.listener instanceof CompletionListener) {
            ((CompletionListener)this.listener).onDone(); // the profile photo screen shows the photo set or removed
        }
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onContactUpdated(jid);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onContactUpdated(jid);
        }
    }
}
