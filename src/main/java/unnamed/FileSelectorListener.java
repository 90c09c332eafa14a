package unnamed;

/**
 * Told by a {@link FileSelector} about its connection to the phone's file
 * picker and about the file the user picked.
 */
public interface FileSelectorListener {

    void onStatus(String message);

    void onError(String message);

    /** The file picker can be opened now. */
    void onConnected();

    /** The connection to the file picker is gone; code tells why. */
    void onDisconnected(int code);

    void onFileSelected(String name, String path, String mimeType, long size);
}
