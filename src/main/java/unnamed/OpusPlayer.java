/*
 * Plays an Opus clip by decoding it on a background thread into an OpusBuffer while a platform
 * player reads the other end of that buffer as WAV audio. Most Player calls pass straight to the
 * inner player. realize starts the decode, prefetch and start restart it after end of media once
 * the buffer is exhausted, and close stops it and closes the source file. OpusPlayerListener marks
 * the end and cancels the shared monitor on errors. OpusDecodeThread reads the streams, buffer and
 * monitor through the static accessors and stores the decoded duration.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;

public final class OpusPlayer implements Player {
    /**
     * The decoder writes into this buffer through decoderOutput, and the platform player reads
     * from it through sourceStream.
     */
    private OpusBuffer buffer;
    private CancelCheck listener;
    private ProgressMonitor monitor;
    /**
     * Used in OpusDecodeThread to build the decoder's limit; PlayerFactory fills it from the clip
     * duration.
     */
    private int bufferSize;
    private FileConnection connection;
    private InputStream decoderInput;
    private OutputStream decoderOutput;
    private String label;
    private InputStream sourceStream;
    private OpusPlayerListener playerListener;
    private Player player;
    /**
     * Stays -1 until a decode succeeds, and startDecoding resets it to -1.
     */
    private long cachedDuration;
    private SafeThread decodeThread;
    /**
     * Set by OpusPlayerListener at end of media. Together with an exhausted buffer, it triggers a
     * fresh decode on the next prefetch or start.
     */
    private boolean ended;

    /**
     * Opens the buffer's input stream, creates the platform player over it as WAV audio and
     * registers the OpusPlayerListener. That fills playerListener, so listeners added later become
     * its delegate. Decoding does not begin until realize.
     */
    private OpusPlayer(OpusBuffer buffer, CancelCheck listener, int bufferSize, FileConnection connection, String label) throws IOException, MediaException {
        this.cachedDuration = -1;
        this.decodeThread = null;
        this.ended = false;
        this.buffer = buffer;
        this.listener = listener;
        this.monitor = new ProgressMonitor(this.listener, label);
        this.bufferSize = bufferSize;
        this.connection = connection;
        this.label = label;
        this.sourceStream = this.buffer.openInputStream();
        this.player = Manager.createPlayer(this.sourceStream, "audio/x-wav");
        this.playerListener = new OpusPlayerListener(this.monitor, this);
        this.player.addPlayerListener(this.playerListener);
    }

    public final void realize() throws MediaException {
        // The decode thread starts before the inner player is realized, so data is already being
        // written to the buffer while realize reads from it.
        startDecoding();
        this.player.realize();
    }

    public final void prefetch() throws MediaException {
        // Decode again when the clip is replayed after reaching its end
        if (this.ended && this.buffer.isExhausted()) {
            // The old decode is stopped before the buffer is reset, so no thread is still writing
            // into it.
            stopDecoding();
            this.buffer.reset();
            startDecoding();
        }
        this.player.prefetch();
    }

    public final void start() throws MediaException {
        // Same restart as in prefetch, for a start issued after the clip ended without a prefetch
        // in between.
        if (this.ended && this.buffer.isExhausted()) {
            stopDecoding();
            this.buffer.reset();
            startDecoding();
        }
        this.player.start();
    }

    public final void stop() throws MediaException {
        this.player.stop();
    }

    public final void deallocate() {
        this.player.deallocate();
    }

    public final void close() {
        // The inner player closes first. stopDecoding then cancels and waits for the decoder, and
        // the file connection is closed last, with errors only logged.
        this.player.close();
        stopDecoding();
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception e) {
                AppUtils.logEntry(3136350148841562193L, new Object[]{new StringBuffer().append(e.toString()).toString()});
            }
        }
    }

    public final void setTimeBase(TimeBase timeBase) throws MediaException {
        this.player.setTimeBase(timeBase);
    }

    public final TimeBase getTimeBase() {
        return this.player.getTimeBase();
    }

    public final long setMediaTime(long now) throws MediaException {
        // Only rewinding to the start is supported
        if (now == 0) {
            return this.player.setMediaTime(now);
        }
        // Any other time leaves the position unchanged and returns the current media time.
        return getMediaTime();
    }

    public final Control getControl(String controlType) {
        return this.player.getControl(controlType);
    }

    public final Control[] getControls() {
        return this.player.getControls();
    }

    /**
     * The constructor already registers an OpusPlayerListener, so adding a second one throws. Any
     * other listener becomes that listener's single delegate and replaces an earlier one. Once the
     * OpusPlayerListener has been removed, plain listeners are rejected.
     */
    public final void addPlayerListener(PlayerListener listener) {
        if (listener instanceof OpusPlayerListener) {
            if (this.playerListener != null) {
                throw new IllegalStateException("Opus: Can only add one OpusPlayerListener");
            }
            this.playerListener = (OpusPlayerListener) listener;
            this.player.addPlayerListener(listener);
            return;
        }
        if (this.playerListener != null) {
            OpusPlayerListener.setDelegate(this.playerListener, listener);
            return;
        }
        throw new IllegalStateException("Opus: Must have one OpusPlayerListener");
    }

    public final void removePlayerListener(PlayerListener listener) {
        // Removing the OpusPlayerListener also detaches it from the inner player, while removing
        // the current delegate only clears the delegate slot. Other listeners are ignored.
        if (listener == this.playerListener) {
            this.player.removePlayerListener(listener);
            this.playerListener = null;
        } else if (this.playerListener != null && listener == OpusPlayerListener.getDelegate(this.playerListener)) {
            OpusPlayerListener.setDelegate(this.playerListener, null);
        }
    }

    public final String getContentType() {
        return this.player.getContentType();
    }

    /**
     * A value cached by a successful decode is used first. Otherwise the inner player's value is
     * used, and anything at or above 67108863000 is returned as -1, the Player API's unknown time.
     */
    public final long getDuration() {
        long duration = this.cachedDuration;
        if (duration == -1) {
            duration = this.player.getDuration();
            if (duration >= 67108863000L) {
                duration = -1;
            }
        }
        return duration;
    }

    public final long getMediaTime() {
        return this.player.getMediaTime();
    }

    public final int getState() {
        return this.player.getState();
    }

    public final void setLoopCount(int count) {
        this.player.setLoopCount(count);
    }

    /**
     * Cancels the shared monitor, then waits up to five seconds, polling every 500 ms, for the
     * decode thread to end, and then clears the monitor's delegate. A thread still alive after
     * that is interrupted. The decoder input is closed if open, and the thread reference is
     * dropped.
     */
    private void stopDecoding() {
        if (this.decodeThread != null && this.decodeThread.isAlive()) {
            long giveUpAt = System.currentTimeMillis() + 5000;
            this.monitor.cancel();
            // Give the decoder up to five seconds to notice the cancellation
            while (this.decodeThread.isAlive() && System.currentTimeMillis() < giveUpAt) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
            ProgressMonitor.clearDelegate(this.monitor, (CancelCheck) null);
        }
        if (this.decodeThread != null && this.decodeThread.isAlive()) {
            this.decodeThread.interrupt();
        }
        if (this.decoderInput != null) {
            try {
                this.decoderInput.close();
            } catch (Exception e2) {
            }
        }
        this.decodeThread = null;
    }

    private void startDecoding() throws MediaException {
        // Any running decode is stopped first, so only one thread writes to the buffer at a time.
        stopDecoding();
        this.ended = false;
        this.cachedDuration = -1;
        try {
            this.decoderInput = this.connection.openInputStream();
        } catch (IOException e) {
            // A failure to open the file is reported as a MediaException that names the file URL.
            throw new MediaException(new StringBuffer().append("Opus: Exception opening Input file: ").append(this.connection.getURL()).append(", exc:").append(e.toString()).toString());
        }
        this.decoderOutput = this.buffer.openOutputStream();
        // The thread runs at priority 10, the highest Java thread priority.
        this.decodeThread = new OpusDecodeThread(this, "opus decoding", 1);
        this.decodeThread.setPriority(10);
        this.decodeThread.start();
    }

    /**
     * Package constructor used by PlayerFactory; it passes every argument except the final byte to
     * the private constructor.
     */
    OpusPlayer(OpusBuffer buffer, CancelCheck listener, int bufferSize, FileConnection connection, String label, byte unused) throws IOException, MediaException {
        this(buffer, listener, bufferSize, connection, label);
    }

    /**
     * The static accessors below let OpusDecodeThread and OpusPlayerListener read and update this
     * player's private state.
     */
    static ProgressMonitor getMonitor(OpusPlayer player) {
        return player.monitor;
    }

    static String getLabel(OpusPlayer player) {
        return player.label;
    }

    static InputStream getDecoderInput(OpusPlayer player) {
        return player.decoderInput;
    }

    static OutputStream getDecoderOutput(OpusPlayer player) {
        return player.decoderOutput;
    }

    static int getBufferSize(OpusPlayer player) {
        return player.bufferSize;
    }

    static OpusBuffer getBuffer(OpusPlayer player) {
        return player.buffer;
    }

    static long setCachedDuration(OpusPlayer player, long duration) {
        player.cachedDuration = duration;
        return duration;
    }

    static long getCachedDuration(OpusPlayer player) {
        return player.cachedDuration;
    }

    static void markEnded(OpusPlayer player) {
        player.ended = true;
    }
}
