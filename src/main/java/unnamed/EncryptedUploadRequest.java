/*
 * Asks for an upload slot for an encrypted media file and then performs the upload. execute sends
 * the upload name and the random bytes to the handler, registering this object for the reply. The
 * reply arrives through onFailure, which receives the upload url and ctr. If the owner was
 * cancelled, it deletes the encrypted file; otherwise it sends a status packet, builds a
 * FileMediaSource over the encrypted file, attaches refs and a hash through sendRefs, records the
 * media info on the message and starts the upload.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class EncryptedUploadRequest extends BaseRequest implements MediaUploadListener {
    private String uploadName;
    private byte[] data;
    private final EncryptedMediaMessage owner;

    public EncryptedUploadRequest(EncryptedMediaMessage owner, String uploadName) {
        this.owner = owner;
        // The random bytes are generated once per request and sent with it.
        this.data = EncryptedMediaMessage.generateRandomBytes();
        this.uploadName = uploadName;
    }

    protected final void execute(StanzaProcessor handler) {
        AppUtils.doNothing();
        // Without a handler, the event is logged and no request is made.
        if (handler == null) {
            AppUtils.logEntry(-2734373787336210792L, new Object[0]);
            return;
        }
        try {
            AppUtils.doNothing();
            handler.requestEncryptedMediaUpload(this.uploadName, this.data, this);
        }
        catch (Exception e) {
            AppUtils.logEntry(-7042814712589599147L, new Object[]{new StringBuffer().append(e).toString()});
        }
    }

    /**
     * Synchronized like onFailure, so parameter setup on a source does not interleave between
     * callbacks.
     */
    private synchronized void sendRefs(FileMediaSource source) {
        byte[] keys = null;
        if (this.owner.mediaKey != null) {
            keys = this.owner.mediaKey.getKeyBytes();
        } else {
            AppUtils.logEntry(7428902660097006136L, new Object[0]);
        }
        // A server jid is its own single participant. Otherwise the participants are copied from
        // the chat entry's info, and the list stays null when there is no entry or info.
        Vector participants = null;
        if (ChatEntry.isServerJid(this.owner.message.key.jid)) {
            participants = new Vector(1);
            participants.addElement(this.owner.message.key.jid);
        } else {
            ChatEntry entry;
            ChatStore connection = MainController.getInstance().chatStore;
            if ((entry = connection.getEntry(this.owner.message.key.jid)) != null && entry.info != null) {
                participants = entry.info.copyAllEntries();
            }
        }
        // The refs are computed from the participants and the media key bytes; the key bytes are
        // null when there is no media key.
        String refs = EncryptedMediaMessage.computeHashListFor(this.owner, participants, keys);
        new StringBuffer("E2E_I: generated ref for uploading: ").append(refs);
        AppUtils.doNothing();
        String ctr = null;
        Message block = new Message(new MessageKey("", false, AppPaths.ellipsis));
        // The hash is read from a scratch message filled by fetchTo over the encrypted file. After
        // an IOException it stays null and is still added as a parameter.
        try {
            FileMediaSource.fetchTo(this.owner.encryptedPath, null, block);
            ctr = block.hash;
        }
        catch (IOException e) {
            AppUtils.logEntry(-3624975201733374474L, new Object[0]);
        }
        source.addParam("refs", refs);
        source.addParam("hash", ctr);
    }

    /**
     * quotaNeeded is not read here.
     */
    public final synchronized void onFailure(String url, String ctr, int quotaNeeded) {
        new StringBuffer("E2E_I: got upload url at ").append(url);
        AppUtils.doNothing();
        if (this.owner.isCancelled()) {
            AppUtils.logEntry(-4778260229319985791L, new Object[0]);
            EncryptedMediaMessage.deleteEncryptedFile(this.owner, this.owner.encryptedPath);
        } else {
            try {
                // A status of type 15 for this message is sent as packet type 55 before the upload
                // begins; if that fails it is only logged and the upload continues.
                Status e = new Status();
                e.key = this.owner.message.key;
                e.type = 15;
                byte[] data = MessageCodec.statusToBytes(e);
                MainController.getInstance().sendPacket(data, (byte)55);
            }
            catch (IOException e) {
                AppUtils.logEntry(6992206119369600879L, new Object[]{new StringBuffer().append(e).toString()});
            }
            // Asha devices upload through a rewritten host and send no ctr
            if (PlatformDetector.ashaPlatform) {
                String url2Host = MediaDownloadManager.rewriteHost(url);
                ctr = null;
                url = url2Host;
            } else {
                url = url;
            }
            new StringBuffer("E2E_I: using upload url of ").append(url);
            AppUtils.doNothing();
            Vector participants = null;
            if (ChatEntry.isServerJid(this.owner.message.key.jid)) {
                participants = new Vector(1);
                participants.addElement(this.owner.message.key.jid);
            } else {
                ChatEntry entry;
                ChatStore connection = MainController.getInstance().chatStore;
                if ((entry = connection.getEntry(this.owner.message.key.jid)) != null && entry.info != null) {
                    participants = entry.info.copyAllEntries();
                }
            }
            FileMediaSource source = new FileMediaSource(url, this.owner.encryptedPath, this.uploadName, null, this.owner.mediaSize, this.owner.message.key, this.owner.message.fileName, this.owner, MainController.getInstance().chatDb, true);
            source.setCtr(ctr);
            this.sendRefs(source);
            // The message's existing media info is reused when present. Its url is the normalized
            // file-info url combined with the media type, and mediaUrl mirrors it.
            MediaInfo taskState = (MediaInfo)this.owner.message.mediaInfo;
            if (taskState == null) {
                taskState = new MediaInfo();
            }
            taskState.keyData = this.owner.keyData;
            String expectedUrl = MediaInfo.normalize(AppUtils.toEscapedUrl(this.owner.fileInfo.url));
            taskState.url = MediaInfo.buildUrl(expectedUrl, this.owner.message.mediaType);
            this.owner.message.mediaInfo = taskState;
            this.owner.message.mediaUrl = taskState.url;
            source.start();
        }
    }

    public final void onMediaInfo(MediaInfo2 result) {
    }

    public final void onMediaProgress(int code) {
        AppUtils.logEntry(1736589830114853228L, new Object[]{new StringBuffer().append(this.uploadName).toString(), new StringBuffer().append(code).toString()});
    }
}
