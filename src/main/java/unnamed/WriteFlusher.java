/*
 * Flush policy shared by the WbxmlWriters of a connection runner. Each write records the time and
 * a weak reference to the writer. Buffers over 4608 bytes are flushed at once, while smaller ones
 * arm a delayed FlushTask2. flushScheduled allows at most one pending task; the task clears it and
 * then either flushes after a quiet period or re-arms through the static accessors.
 */
package unnamed;

import java.lang.ref.WeakReference;

final class WriteFlusher extends SafeTimer implements FlushPolicy {
    private long lastWriteTime;
    private boolean flushScheduled;
    private WeakReference bufferRef;

    private WriteFlusher() {
        super("fun write", 2);
        lastWriteTime = 0L;
        flushScheduled = false;
        bufferRef = null;
    }

    public final synchronized boolean shouldFlush(WbxmlWriter writer, int bufferSize) {
        lastWriteTime = System.currentTimeMillis();
        bufferRef = new WeakReference(writer);

        // 4500 + 108 = 4608 bytes; anything larger tells the writer to flush now.
        if (bufferSize > 4500 + 108) {
            return true;
        } else {
            scheduleFlush();
            return false;
        }
    }

    private synchronized WbxmlWriter currentBuffer() {
        WbxmlWriter buffer;
        // Returns null when no write has happened yet or the writer has been garbage-collected.
        if (bufferRef != null && (buffer = (WbxmlWriter) bufferRef.get()) != null) {
            return buffer;
        }
        return null;
    }

    private synchronized void scheduleFlush() {
        if (flushScheduled) {
            return;
        }
        // Fires 20 ms after the flush delay, 270 ms with the default, so a write made right before
        // arming has had the full delay when the task checks.
        schedule(new FlushTask2(this), ChatConnectionRunner.getFlushDelay() + 20L);
        flushScheduled = true;
    }

    private synchronized void clearScheduled() {
        flushScheduled = false;
    }

    WriteFlusher(byte b) {
        this();
    }

    static void releaseFlushSlot(WriteFlusher self) {
        self.clearScheduled();
    }

    static long getLastWriteTime(WriteFlusher self) {
        return self.lastWriteTime;
    }

    static WbxmlWriter getBuffer(WriteFlusher self) {
        return self.currentBuffer();
    }

    static void rescheduleFlush(WriteFlusher self) {
        self.scheduleFlush();
    }
}
