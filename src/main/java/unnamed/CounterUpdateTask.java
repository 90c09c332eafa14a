package unnamed;

/**
 * Packet 100 from the background MIDlet: progress of a resource download
 * (language strings, images, sounds) asked for by the start-up screen.
 * Payload: the resource kind (0, 2 or 4) and its progress in percent (111
 * when it failed). The start-up screen shows the first unfinished one; once
 * the language strings are there they are read again.
 */
final class CounterUpdateTask extends BaseTask {
    private final ChatSessionManager app;

    CounterUpdateTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        int kind = this.data[0];
        int progress = this.data[1] & 0xFF;
        if (kind == 0) {
            ChatSessionManager.access$3002(this.app, progress);
            if (progress == 100) {
                ChatSessionManager.loadStringResources(); // the language pack is there: its texts from now on
            }
        }
        else if (kind == 2) {
            ChatSessionManager.access$602(this.app, progress);
        }
        else if (kind == 4) {
            ChatSessionManager.access$702(this.app, progress);
        }
        if (progress == 100 || progress == 112) {
            PrivacyStore.init(); // the background stored setting 64: 1 once all are there, -1 when it gave up
        }
        if (!(this.listener instanceof ReplyHandler)) {
            return;
        }
        ReplyHandler screen = (ReplyHandler)this.listener;
        int major = this.app.getCounter(0);
        int minor = this.app.getCounter(2);
        if (major < 100) {
            screen.handleProgress(major);
        }
        else if (minor < 100) {
            screen.handleProgress(minor);
        }
        else {
            screen.handleProgress(this.app.getCounter(4));
        }
    }
}
