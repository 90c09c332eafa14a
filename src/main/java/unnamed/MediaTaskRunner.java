package unnamed;

import java.util.Hashtable;

/**
 * Runs media jobs (encrypting a file before it is uploaded) on threads of
 * their own, and keeps the media keys of the files being sent.
 */
public final class MediaTaskRunner {

    private static final Hashtable mediaKeys = new Hashtable();

    /**
     * Runs the task on a new thread.
     *
     * @param done told when the task has ended, successfully or not; may be null
     */
    public static void run(final BackgroundTask task, final DoneCallback done) {
        SafeThread thread = new SafeThread(task.getName()) {
            public void execute() {
                boolean ok = false;
                try {
                    ok = task.runTask();
                } finally {
                    AppUtils.logEntry(-3858914590153302011L, new Object[]{task.getName(), String.valueOf(ok)});
                    if (ok) {
                        task.onTaskComplete();
                    }
                    if (done != null) {
                        done.onComplete();
                    }
                }
            }
        };
        thread.start();
    }

    /** The 32-byte media key of the file with this id; made (at random) the first time it is asked for. */
    public static byte[] getMediaKey(String id) {
        synchronized (mediaKeys) {
            byte[] key = (byte[]) mediaKeys.get(id);
            if (key == null) {
                key = new byte[32];
                HashPrng.create("SHA1PRNG").nextBytes(key);
                mediaKeys.put(id, key);
            }
            return key;
        }
    }
}
