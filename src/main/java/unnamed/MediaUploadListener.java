/*
 * Callbacks for media upload failure, the resulting MediaInfo2 and integer progress.
 */
package unnamed;

public interface MediaUploadListener {
    void onFailure(String id, String reason, int code);

    void onMediaInfo(MediaInfo2 info);

    void onMediaProgress(int progress);
}
