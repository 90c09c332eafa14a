package unnamed;

final class StoreInitTask extends BaseTask {
    private final App owner;

    StoreInitTask(App owner) {
        this.owner = owner;
    }

    public final void perform() {
        PrivacyStore.init();
    }
}
