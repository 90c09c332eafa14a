package unnamed;

/**
 * Packet 112 from the background MIDlet: the priority at which the
 * foreground handles its packets. Payload: the thread priority.
 */
final class SetPriorityTask extends BaseTask {
    private final ChatSessionManager app;

    SetPriorityTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        Thread.currentThread().setPriority(this.data[0]);
    }
}
