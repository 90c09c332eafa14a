package unnamed;

/** The contact's client did not know some parts of our message. */
final class UnknownTagReceiptTask extends SendTask {

    private final MessageKey key;
    private final DeliveryOptions options;
    private final int[] tags;

    UnknownTagReceiptTask(KeyManager owner, String name, MessageKey key, DeliveryOptions options, int[] tags) {
        super(name);
        this.key = key;
        this.options = options;
        this.tags = tags;
    }

    public final boolean run() {
        StringBuffer list = new StringBuffer();
        for (int i = 0; tags != null && i < tags.length; i++) {
            list.append(i > 0 ? "," : "").append(tags[i]);
        }
        AppUtils.logEntry(-7725119427563508224L, new Object[] { String.valueOf(key), list.toString() });
        MainController.getInstance().setIndicatorActive(options, true, false);
        return true;
    }
}
