package unnamed;

/**
 * Marks the object that keeps the screens of the foreground MIDlet
 * (ChatSessionManager).
 */
public interface ScreenListener {
}
