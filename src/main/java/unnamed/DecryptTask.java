package unnamed;

/**
 * Task that acknowledges a decrypted media file and starts its download task.
 */
final class DecryptTask implements DoneCallback {

    /**
     * The owning image decryptor.
     */
    private final ImageDecryptor owner;

    /**
     * The bytes derived from the media type.
     */
    private final byte[] bytes;

    /**
     * Constructs the DecryptTask using the supplied parameters.
     *
     * @param owner owning image decryptor.
     * @param bytes bytes derived from the media type.
     */
    DecryptTask(ImageDecryptor owner, byte[] bytes) {
        this.owner = owner;
        this.bytes = bytes;
    }

    /**
     * Sends the acknowledgement and starts the download task.
     */
    public final void onComplete() {

        // The key comes from the media key and the same type digest that decryptToFile used, so
        // both sides work from one input.
        DerivedKey cipherKey =
                DerivedKey.create(ImageDecryptor.getMediaKey(owner), bytes);

        // The acknowledgement is sent before the download task runs.
        MediaDownloadManager.sendAck(ImageDecryptor.getInfo(owner).key, ImageDecryptor.getInfo(owner).mediaUrl,
                cipherKey.toBytes());

        DownloadTask task =
                new DownloadTask(ImageDecryptor.getInfo(owner),
                        ImageDecryptor.getConfig(owner),
                        ImageDecryptor.isFlag(owner), ImageDecryptor.getCallback(owner), ImageDecryptor.getCreatedAt(owner));
        // This runs inline on the callback's thread rather than being queued.
        task.onComplete();

    }
}
