package unnamed;

/**
 * The directory where the Notifications Enabler installer keeps its marker
 * files (FileUtil.defaultDir).
 */
public final class StorageDirs {

    private StorageDirs() {
    }

    /**
     * Sets FileUtil.defaultDir to the MIDlet's private directory, if it is not
     * set yet.
     */
    public static synchronized void checkStorage() {
        if (FileUtil.defaultDir == null) {
            FileUtil.defaultDir = AppPaths.privateDirectory;
        }
    }
}
