/*
 * Media upload job run through the stanza processor; it also acts as the MediaUploadListener for
 * the reply. execute reads resumability, calls FileMediaSource.fetchTo (which may change the
 * message's hash and timestamp), gives up if the timestamp changed, and otherwise calls
 * requestMediaUpload with this as the listener. onMediaInfo reports the result through
 * sendMediaResult. onFailure starts a FileMediaSource transfer, possibly resuming at an offset.
 * onMediaProgress shows the code as a notice. A job whose isFinal is true has its message
 * cancelled in place of a notice, a result or a retry.
 */
package unnamed;

import java.io.IOException;

public final class FileTransferTask extends BaseRequest implements MediaUploadListener {
    /**
     * Set by onCancel. If it is set before execute runs, fetchTo and the timestamp check are
     * skipped and chatJid stays null.
     */
    private boolean cancelled;
    private boolean resumable;
    private TransferJob transfer;
    private final ChatDatabase store;

    public FileTransferTask(TransferJob job, ChatDatabase store) {
        this.cancelled = false;
        this.transfer = job;
        this.store = store;
    }

    public final void onCancel() {
        this.cancelled = true;
    }

    public final void execute(StanzaProcessor sp) {
        if (sp == null) {
            // With no processor, the job is updated in pendingUploads with true and the message
            // gets notice string 77.
            AppUtils.logEntry(4778693425929345810L, new Object[0]);
            MainController.getInstance().pendingUploads.update(this.transfer, true);
            MainController.getInstance().sendNotice(this.transfer.message.key, LangResources.getString(77), null);
            return;
        }
        try {
            // resumable later decides both the tag sent with the upload request and whether
            // onFailure passes a timestamp on.
            this.resumable = this.transfer.isResumable();
            String chatJid;
            if (this.cancelled) {
                AppUtils.logEntry(-777377846415267092L, new Object[]{(new StringBuffer().append("")).append(this.transfer.file.fileName).toString()});
                chatJid = null;
            } else {
                // chatJid keeps the hash from before fetchTo, and originalTimestamp keeps the
                // timestamp, so changes that fetchTo makes can be detected.
                chatJid = this.transfer.message.hash;
                long originalTimestamp = this.transfer.message.timestamp;
                FileMediaSource.fetchTo(this.transfer.file.fileName, this.transfer.tag, this.transfer.message);
                AppUtils.logEntry(-754479012376484647L, new Object[]{(new StringBuffer().append("")).append(AppUtils.maskNumberTail(this.transfer.message.hash)).toString(), (new StringBuffer().append("")).append(AppUtils.maskNumberTail(chatJid)).toString()});
                // Stops when timestamp checking is on, a non-zero original timestamp existed, the
                // file does not end with the opus extension, the timestamp changed and download is
                // not forced. For example, 1000 before and 2000 after gives notice 76 and no
                // upload.
                if (this.transfer.file.useTimestampCheck && originalTimestamp != 0 && !this.transfer.file.fileName.endsWith(AppConstants.opusExtension) && this.transfer.message.timestamp != originalTimestamp && !this.transfer.file.forceDownload) {
                    AppUtils.logEntry(8142370123736098036L, new Object[]{(new StringBuffer().append("")).append(this.transfer.message.timestamp).toString(), (new StringBuffer().append("")).append(originalTimestamp).toString()});
                    MainController.getInstance().pendingUploads.update(this.transfer, true);
                    MainController.getInstance().sendNotice(this.transfer.message.key, LangResources.getString(76), null);
                    return;
                }
            }
            String type = Message.mediaTypeToString(this.transfer.message.mediaType);
            String uploadJid = this.transfer.message.hash;
            String profileJid = chatJid;
            // For mediaType 2 with subtype 1, with useAlternate set and a known chatJid, the two
            // jids swap: the upload uses the hash from before fetchTo and the profile uses the
            // current one.
            if (this.transfer.message.mediaType == 2 && this.transfer.message.mediaSubtype == 1 && this.transfer.useAlternate && chatJid != null) {
                uploadJid = chatJid;
                profileJid = this.transfer.message.hash;
            }
            // A non-resumable job sends the fixed tag 65536; a resumable one sends the message
            // timestamp.
            long tag = !this.resumable ? 65536 : this.transfer.message.timestamp;
            MessageKey messageKey = this.transfer.message.key;
            sp.requestMediaUpload(uploadJid, profileJid, type, tag, this);
        } catch (IOException ex) {
            AppUtils.logEntry(-447445181908831876L, new Object[]{(new StringBuffer().append("")).append(ex).toString()});
            MainController.getInstance().pendingUploads.update(this.transfer, true);
            if (!this.transfer.isFinal()) {
                MainController.getInstance().sendNotice(this.transfer.message.key, ex.getMessage(), null);
            } else {
                MainController.getInstance().cancelMessage(this.transfer.message.key);
            }
        } catch (SecurityException ex) {
            AppUtils.logEntry(-447445181908831876L, new Object[]{(new StringBuffer().append("")).append(ex).toString()});
            MainController.getInstance().pendingUploads.update(this.transfer, true);
            if (this.transfer.isFinal()) {
                MainController.getInstance().cancelMessage(this.transfer.message.key);
            } else {
                MainController.getInstance().sendNotice(this.transfer.message.key, LangResources.getString(25), null);
            }
        }
    }

    public final void onFailure(String originalDownloadUrl, String mediaHash, int resumeOffset) {
        String downloadHost = originalDownloadUrl;
        String suffix = mediaHash;
        // On the Asha platform the host is rewritten and the media hash suffix is dropped.
        if (PlatformDetector.ashaPlatform) {
            downloadHost = MediaDownloadManager.rewriteHost(originalDownloadUrl);
            suffix = null;
        }
        // A final job stops here: pendingUploads is updated and the message is cancelled, with no
        // retry download.
        if (this.transfer.isFinal()) {
            MainController.getInstance().pendingUploads.update(this.transfer, true);
            MainController.getInstance().cancelMessage(this.transfer.message.key);
            return;
        }
        // A status of type 15 is sent as packet type 55 only for messages that are not local.
        // Encoding or sending errors are ignored so that the download below still starts.
        Status status = new Status();
        status.key = this.transfer.message.key;
        status.type = 15;
        try {
            byte[] obj = MessageCodec.statusToBytes(status);
            if (!this.transfer.message.isLocal) {
                MainController.getInstance().sendPacket(obj, (byte) 55);
            }
        } catch (Exception e) {
        }
        // -1 stands for no timestamp on non-resumable jobs, and setRange receives it together with
        // the resume offset.
        long originalTimestamp = this.resumable ? this.transfer.message.timestamp : -1;
        FileMediaSource source = new FileMediaSource(downloadHost, this.transfer.file.fileName,
                this.transfer.file.url, this.transfer.tag, originalTimestamp, this.transfer.message.key, this.transfer.message.mediaKey, this.transfer, this.store);
        source.setSuffix(suffix);
        source.setRange(resumeOffset, originalTimestamp);
        AppUtils.logEntry(4389350878120009477L, new Object[]{(new StringBuffer().append("")).append(resumeOffset).toString()});
        source.start();
    }

    public final void onMediaInfo(MediaInfo2 result) {
        // Copies height into retryCount only if height is positive and retryCount is not yet
        // positive. For example, height 3 with retryCount 0 gives 3; retryCount 2 stays 2.
        if (result.height > 0 && this.transfer.message.retryCount <= 0) {
            this.transfer.message.retryCount = result.height;
        }
        // The pendingUploads flag equals isFinal, and a final job is cancelled here, so the result
        // is not sent.
        MainController.getInstance().pendingUploads.update(this.transfer, this.transfer.isFinal());
        if (this.transfer.isFinal()) {
            MainController.getInstance().cancelMessage(this.transfer.message.key);
            return;
        }
        MainController.getInstance().sendMediaResult(this.transfer.message.key, this.transfer.file.url, result.hash,
                this.transfer.message.timestamp, this.transfer.message.hash, this.transfer.message.retryCount, this.transfer.message.isLocal, null);
    }

    public final void onMediaProgress(int code) {
        MainController.getInstance().pendingUploads.update(this.transfer, true);
        AppUtils.logEntry(-4695193046799303956L, new Object[]{(new StringBuffer().append("")).append(code).toString()});
        // The notice is string 78 formatted with the code, after the job is updated in
        // pendingUploads with true.
        MainController.getInstance().sendNotice(this.transfer.message.key, LangResources.getString(78, code), null);
    }
}
