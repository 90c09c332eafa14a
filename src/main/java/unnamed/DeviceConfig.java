package unnamed;

/**
 * How this phone runs the program.
 */
public final class DeviceConfig {

    /** True in an emulator, where more is logged. */
    public static boolean isDebug() {
        String platform = System.getProperty("microedition.platform");
        return platform == null || platform.indexOf("Emulator") >= 0;
    }

    /**
     * True when the two MIDlets talk over a local socket; the Asha platform
     * has Nokia's local message protocol for that, and there the two share
     * the settings store.
     */
    public static boolean useStreamTransport() {
        return !PlatformDetector.ashaPlatform;
    }
}
