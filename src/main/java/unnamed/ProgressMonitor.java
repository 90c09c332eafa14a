/*
 * CancelCheck for the Opus decoder that combines an optional wrapped CancelCheck with its own
 * cancel flag and logs progress. shouldContinue asks the delegate first and treats an exception
 * from it as a stop. It then forces false once cancel has been called. Nothing in this class
 * clears the flag, so a cancelled monitor answers false on every later call.
 */
package unnamed;

final class ProgressMonitor implements CancelCheck {
    private CancelCheck delegate;
    private String label;
    private long lastReport;
    private boolean cancelled;

    public ProgressMonitor(CancelCheck delegate2, String str) {
        this.delegate = null;
        this.label = null;
        this.lastReport = 0;
        this.cancelled = false;
        this.delegate = delegate2;
        this.label = str;
    }

    protected final void cancel() {
        this.cancelled = true;
        AppUtils.logEntry(-1853890890585155383L, new Object[]{new StringBuffer().append(this.label).toString()});
    }

    public final boolean shouldContinue(long progress) {
        boolean retval = true;
        if (this.delegate != null) {
            try {
                retval = this.delegate.shouldContinue(progress);
            } catch (Exception e) {
                AppUtils.logEntry(1659162264462222701L, new Object[]{new StringBuffer().append(this.label).toString(), new StringBuffer().append(e).toString()});
                retval = false;
            }
        }
        if (this.cancelled) {
            AppUtils.logEntry(4431735578869408757L, new Object[]{new StringBuffer().append(this.label).toString()});
            retval = false;
        }
        // lastReport starts at 0, so the first call that continues always logs.
        if (retval) {
            // Report progress at most every five seconds
            long mSec = System.currentTimeMillis();
            if (mSec > this.lastReport + 5000) {
                this.lastReport = mSec;
                AppUtils.logEntry(1394161956518638374L, new Object[]{new StringBuffer().append(this.label).toString(), new StringBuffer().append(progress).toString()});
            }
        } else {
            AppUtils.logEntry(6620804909835568436L, new Object[]{new StringBuffer().append(this.label).toString(), new StringBuffer().append(progress).toString()});
        }
        return retval;
    }

    /**
     * Ignores its second argument, always empties the delegate and returns null; OpusPlayer calls
     * it after stopping a decode.
     */
    static CancelCheck clearDelegate(ProgressMonitor x0, CancelCheck x1) {
        x0.delegate = null;
        return null;
    }
}
