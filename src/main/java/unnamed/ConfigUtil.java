package unnamed;

/**
 * Which side of the application runs in this MIDlet: the UI (ChatSessionManager, state 2)
 * or the background MIDlet (MainController, state 1). See AppState.
 */
public final class ConfigUtil {
    private ConfigUtil() {
    }

    /** The UI MIDlet: its ChatSessionManager holds the state. */
    public static boolean isLegacyMode() {
        return AppState.isStateTwo();
    }

    /** The background MIDlet: its MainController holds the state. */
    public static boolean isFeatureEnabled() {
        return AppState.isStateOne();
    }
}
