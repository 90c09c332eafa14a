/*
 * run returns the result of the write: false with a log entry when any step throws an Exception,
 * and true otherwise.
 */
package unnamed;

import java.io.DataOutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Stores the push persist "dirty" flag in its file.
 */
final class PushPersistTask extends NetTask {

    private boolean dirty;
    
	private final MessagingService store;

    public PushPersistTask(final MessagingService store, boolean dirty) {
        super("set push persist dirty " + dirty, null);
		this.store = store;
        this.dirty = dirty;
    }

    @Override
    public final boolean run() {
        boolean result = writePushDirty(dirty);
        return result;
    }

    private boolean writePushDirty(boolean dirty) {
        FileConnection fc = null;
        DataOutputStream os = null;
        try {
            String path = MessagingService.pushDirty();
            fc = AppUtils.openFileForWrite(path);
            os = fc.openDataOutputStream();
            // The file holds an int 1 followed by the flag, which writeBoolean stores as a single
            // byte.
            os.writeInt(1);
            os.writeBoolean(dirty);
        } catch (Exception e) {
            AppUtils.logEntry(-2711666192848485325L, new Object[]{e.toString()});
            return false;
        } finally {
            // The stream and connection are closed on every path, including the early return of
            // false.
            AppUtils.closeOutput(os);
            AppUtils.closeConnection(fc);
        }
        return true;
    }
}
