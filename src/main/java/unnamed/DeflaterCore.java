/*
 * Wraps an inherited stream state with a finished flag. startFrame creates and initializes the
 * state, available drives it one step at a time, and remaining ends it and releases resources. A
 * process result of 1, or any call to remaining, sets the flag that hasMore returns; both calls
 * return -2 when no state exists.
 */
package unnamed;

public final class DeflaterCore extends BufferedStream {
    private boolean finished;
    
    public DeflaterCore(int mode, int wbits, int level) {
        finished = false;
        int result;
        // A nonzero init result aborts construction with a StreamException carrying the code and
        // name.
        if ((result = startFrame(level, wbits, 1)) != 0) {
            throw rethrow(new StreamException(result + ": " + name));
        }
    }
    
    public DeflaterCore() {
        finished = false;
    }
    
    private int startFrame(int type, int mode, int flags) {
        finished = false;
        decoder = new StreamState(this);
        return decoder.init(type, mode, flags);
    }
    
    public int available(int level) {
        int pct;
        if (decoder == null) {
            pct = -2;
        } else {
            if ((pct = 
                decoder.process(level)) == 1) {
                finished = true;
            }
        }
        return pct;
    }
    
    public int remaining() {
        finished = true;
        int left;
        if (decoder == null) {
            left = -2;
        } else {
            left = decoder.end();
            decoder = null;
            release();
        }
        return left;
    }
    
    public boolean hasMore() {
        return finished;
    }
    
    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
