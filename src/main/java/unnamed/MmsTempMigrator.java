package unnamed;

/**
 * Removes a temporary file left by a media transfer once its content was
 * moved to its final place.
 */
final class MmsTempMigrator extends NetTask {

    private final String path;

    public MmsTempMigrator(String path) {
        super("remove temp " + path, null);
        this.path = path;
    }

    public final boolean run() {
        if (!AppUtils.deleteFile(path)) {
            AppUtils.logEntry(-2980126430158466923L, new Object[]{AppUtils.maskLastSegment(path)});
        }
        return true;
    }
}
