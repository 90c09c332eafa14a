/*
 * Runtime exception that decides how to react to low memory. handleOutOfMemory runs a gc, then
 * rethrows itself when fatal, or when it is neither recoverable nor inside a recent kill alert. A
 * recoverable one instead tries a 4096-byte allocation, and a non-fatal one during a recent alert
 * only logs free memory.
 */
package unnamed;

public final class SelfKillException extends RuntimeException {
    private boolean recoverable;
    private final boolean fatal;

    public SelfKillException(String message) {
        this(message, false, false);
    }

    public SelfKillException(String message, boolean recoverable, boolean fatal) {
        super(message);
        this.recoverable = recoverable;
        this.fatal = fatal;
    }

    public final void handleOutOfMemory() {
        Runtime.getRuntime().gc();

        if (!fatal && !LicenseStore.isKillAlertRecent()) {
            if (recoverable) {
                reserveMemory();
            } else {
                AppUtils.logEntry(4741421771605312368L, new Object[0]);
                throw this;
            }
        } else {
            if (fatal) {
                AppUtils.logEntry(925217434032186001L, new Object[0]);
                throw this;
            } else {
                AppUtils.logEntry(-1582797376726417692L, new Object[]{Runtime.getRuntime().freeMemory() + ""});
            }
        }
    }

    private static void reserveMemory() {
        AppUtils.logEntry(-6185147658586985151L, new Object[]{"4096", Runtime.getRuntime().freeMemory() + ""});
        // The allocation itself is the test: it is logged with the free memory after it and then
        // dropped.
        byte[] allocated = new byte[4096];
        AppUtils.logEntry(-1812408151154554802L, new Object[]{allocated + "", Runtime.getRuntime().freeMemory() + ""});
    }
}
