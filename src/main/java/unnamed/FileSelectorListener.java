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

    /** The picked file: its name, its MIME type and its URL (third, as ShareHandler hands it on to a ShareListener's path), its size. */
    void onFileSelected(String name, String mimeType, String path, long size);
}
