package unnamed;

/**
 * Listener of an {@link AudioPlayer}: the screen that shows its state.
 */
public interface PlayerListener {

    /** The player has loaded a clip; its duration and volume are known. */
    void refresh();

    /** The player went to another state (see {@link AudioPlayer#getState()}). */
    void onPlayerState(AudioPlayer player, int state);

    /** Position and duration in milliseconds, told while playing or recording. */
    void onProgress(AudioPlayer player, long position, long duration);

    /** A recording was written to the file at url. */
    void onMediaBuffer(String url, long bytesReady, long totalBytes);
}
