package unnamed;

/** Holds the chat connection back for a while before it tries again. */
public final class RetryScheduler {
    public final void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            AppUtils.logEntry(-3050871263409921473L, new Object[] { e });
        }
    }
}
