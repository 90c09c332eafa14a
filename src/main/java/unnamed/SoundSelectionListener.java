package unnamed;

/**
 * Told which sound file the user picked (for a notification tone).
 */
public interface SoundSelectionListener extends ShareListener {
}
