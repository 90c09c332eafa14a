/*
 * Receives FileUiClient's selected-file details, info, errors, cancellation and progress.
 */
package unnamed;

public interface FileUiListener {
    void onInfo(String text);
    void onError(String msg);
    void onCancel();
    void onProgress(int pct);
    void onFileSelected(String filename, String mediaType, 
                        String displayName, long dateModified);
}
