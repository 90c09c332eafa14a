/*
 * Runs ReplyHandler.startApp when the listener is a ReplyHandler, then sets the owner's connection
 * state to 0 with that listener.
 */
package unnamed;

final class ContactRefreshTask extends BaseTask {
    private final ChatSessionManager owner;

    ContactRefreshTask(ChatSessionManager owner) {
        this.owner = owner;
    }

    public final void perform() {
        if (this.listener instanceof ReplyHandler) {
            ReplyHandler.startApp();
        }
        this.owner.setConnectionState(0, this.listener);
    }
}
