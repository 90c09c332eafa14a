package unnamed;

/**
 * Receives the messages of an {@link SmsConnection}.
 */
final class SmsReceiveThread extends SafeThread {
    private final SmsConnection connection;

    SmsReceiveThread(SmsConnection connection) {
        super("sms receive");
        this.connection = connection;
    }

    public final void execute() {
        this.connection.receiveAll();
    }
}
