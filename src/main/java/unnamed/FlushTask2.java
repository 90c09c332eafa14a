/*
 * Timer task run by WriteFlusher. It first frees the flusher's single pending slot, then flushes
 * the most recent writer if no write has happened for the flush delay, and otherwise arms a new
 * task. For example, with the 250 ms delay, a write 100 ms ago leads to a reschedule instead of a
 * flush.
 */
package unnamed;

import java.io.IOException;

final class FlushTask2 extends SafeTimerTask {
    private final WriteFlusher owner;

    public FlushTask2(WriteFlusher owner) {
        super("fun write", 2);
        this.owner = owner;
    }

    public final void execute() {
        WriteFlusher.releaseFlushSlot(owner);
        long now = System.currentTimeMillis();
        final long lastWrite = WriteFlusher.getLastWriteTime(owner);
        if (now - lastWrite >= ChatConnectionRunner.getFlushDelay()) {
            try {
                WbxmlWriter buffer = WriteFlusher.getBuffer(owner);
                // The writer may already have been collected through the weak reference, in which
                // case nothing is flushed.
                if (buffer != null) {
                    buffer.flushBuffer();
                }
            } catch (Exception e) {
                AppUtils.logEntry(8525796319214002469L,
                        new Object[]{e});
            }
        } else {
            WriteFlusher.rescheduleFlush(owner);
        }
    }
}
