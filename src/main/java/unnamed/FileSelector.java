package unnamed;

import java.io.IOException;

/**
 * Opens the phone's file picker (the "nokia.file-ui" local service, through
 * {@link FileUiClient}) and tells its listener which file the user picked.
 */
public final class FileSelector implements FileUiListener {

    private final FileSelectorListener listener;
    private final FileUiClient client;

    public FileSelector(FileSelectorListener listener) {
        this.listener = listener;
        this.client = new FileUiClient(this);
    }

    /** Connects to the file picker; the listener is told when it is ready. */
    public final void connect() throws IOException {
        try {
            this.client.connect();
        } catch (Exception e) {
            this.listener.onDisconnected(-1);
            throw e;
        }
        this.listener.onConnected();
    }

    /**
     * Opens the picker.
     *
     * @param memory    "Internal", "MemoryCard" or "All"
     * @param mediaType "Picture", "Music", "Video", "Sound" or "All"
     * @param startDir  folder to start in, "" for the default
     */
    public final void open(String memory, String mediaType, String startDir) {
        this.client.sendFileSelect(memory, mediaType, startDir);
    }

    public final void onInfo(String text) {
        this.listener.onStatus(text);
    }

    public final void onError(String msg) {
        this.listener.onError(msg);
    }

    public final void onCancel() {
        this.listener.onStatus("cancelled");
    }

    public final void onProgress(int pct) {
        this.listener.onStatus(new StringBuffer().append(pct).append('%').toString());
    }

    public final void onFileSelected(String filename, String mediaType, String displayName, long dateModified) {
        this.listener.onFileSelected(displayName, mediaType, filename, AppUtils.getFileSizeQuiet(filename));
    }
}
