/*
 * Initializes the PrivacyStore.
 */
package unnamed;

final class StoreInitTask extends BaseTask {
    private final ChatSessionManager owner;

    StoreInitTask(ChatSessionManager owner) {
        this.owner = owner;
    }

    public final void perform() {
        PrivacyStore.init();
    }
}
