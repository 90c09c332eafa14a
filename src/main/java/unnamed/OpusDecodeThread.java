/*
 * Background thread body that decodes an OpusPlayer's input stream into its OpusBuffer output,
 * then closes both streams and logs a summary built from the buffer's statistics. It reads and
 * writes player state only through OpusPlayer's static accessors. On success it stores the cached
 * duration, which OpusPlayer.getDuration then returns instead of asking the platform player.
 */
package unnamed;

final class OpusDecodeThread extends SafeThread {
    private final OpusPlayer owner;

    OpusDecodeThread(OpusPlayer owner, String threadName, int i) {
        super(threadName, 1);
        this.owner = owner;
    }

    public final void execute() {
        String msg = null;
        String summary;
        try {
            boolean success = false;
            Throwable threadException = null;
            AppUtils.logEntry(-814491963592808899L, new Object[0]);
            // The decoder's monitor wraps the player's own monitor, so cancelling that monitor in
            // stopDecoding or from the listener also makes this decode stop.
            ProgressMonitor progressMonitor = new ProgressMonitor(OpusPlayer.getMonitor(this.owner), OpusPlayer.getLabel(this.owner));
            OpusDecoder decoder = new OpusDecoder(progressMonitor);
            try {
                // The third argument is the owner's bufferSize times 1000, plus 499; a bufferSize
                // of 20 gives 20499.
                success = decoder.decode(OpusPlayer.getDecoderInput(this.owner), OpusPlayer.getDecoderOutput(this.owner), (((long) OpusPlayer.getBufferSize(this.owner)) * 1000) + 499);
            } catch (Throwable t) {
                threadException = t;
            }
            long[] stats = OpusPlayer.getBuffer(this.owner).getStats();
            if (threadException != null) {
                msg = new StringBuffer().append("Decoding stopped - exception: ").append(threadException).toString();
            } else if (!success) {
                msg = new StringBuffer().append("Decoding stopped - error: ").append(decoder.getError()).toString();
            } else {
                // On success the written byte count sets the cached duration: 320000 written bytes
                // store 320000 * 1000 / 32 = 10,000,000.
                msg = "Decoding completed OK";
                // A successful decode that wrote fewer than 32000 bytes is logged with its
                // written/read counts.
                if (stats[OpusBuffer.STAT_WRITTEN] < 32000) {
                    AppUtils.logEntry(3477870993582615934L, new Object[]{new StringBuffer().append(stats[OpusBuffer.STAT_WRITTEN]).append('/').append(stats[OpusBuffer.STAT_READ]).toString()});
                }
                // Duration in milliseconds from the number of decoded bytes
                OpusPlayer.setCachedDuration(this.owner, (stats[OpusBuffer.STAT_WRITTEN] * 1000) / 32);
            }
        } catch (Exception e) {
            // An Exception outside decode, such as from building the monitor or reading
            // statistics, replaces the message.
            msg = new StringBuffer().append("decoding exception: ").append(e.toString()).toString();
        } finally {
            // The finally block closes both streams even when decoding failed, logging close
            // errors instead of rethrowing them, so the file and buffer are released before the
            // thread ends.
            if (OpusPlayer.getDecoderInput(this.owner) != null) {
                try {
                    OpusPlayer.getDecoderInput(this.owner).close();
                } catch (Exception e) {
                    AppUtils.logEntry(-4369730022704055803L, new Object[]{new StringBuffer().append(e.toString()).toString()});
                }
            }
            if (OpusPlayer.getDecoderOutput(this.owner) != null) {
                try {
                    OpusPlayer.getDecoderOutput(this.owner).close();
                } catch (Exception e2) {
                    AppUtils.logEntry(1820894097881964585L, new Object[]{new StringBuffer().append(e2.toString()).toString()});
                }
            }
            // Statistics are read again after the streams close, so the summary shows the final
            // buffer state. It also includes the cached duration, which stays -1 after a failed
            // decode because startDecoding resets it.
            long[] statsFinal = OpusPlayer.getBuffer(this.owner).getStats();
            summary = new StringBuffer().append(msg).append('\n').append("Read stalls: ").append(statsFinal[OpusBuffer.STAT_READ_STALLS]).append('/').append(statsFinal[OpusBuffer.STAT_READ_STALL_TIME]).append('\n').append("Write stalls: ").append(statsFinal[OpusBuffer.STAT_WRITE_STALLS]).append('/').append(statsFinal[OpusBuffer.STAT_WRITE_STALL_TIME]).append('\n').append("Buffer stats: ").append(statsFinal[OpusBuffer.STAT_BUFFER_USED]).append('/').append(statsFinal[OpusBuffer.STAT_BUFFER_PEAK]).append('/').append(statsFinal[OpusBuffer.STAT_BUFFER_CAPACITY]).append('\n').append("Rates (W/R): ").append(statsFinal[OpusBuffer.STAT_WRITTEN]).append('/').append(statsFinal[OpusBuffer.STAT_READ]).append('\n').append("Bytes written: ").append(statsFinal[OpusBuffer.STAT_WRITTEN]).append(' ').append(OpusPlayer.getCachedDuration(this.owner)).toString();
        }
        if (summary != null) {
            AppUtils.logEntry(5695815742751974028L, new Object[]{new StringBuffer().append(OpusPlayer.getLabel(this.owner)).toString(), new StringBuffer().append(summary).toString()});
        }
    }
}
