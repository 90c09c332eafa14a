/*
 * Copies a message's media file from a source path to a numbered destination, then records the new
 * number on the message and deletes the source. The destination index is one past the media's
 * current fileIndex, and the bytes are copied in 1 KB chunks. The message is saved through a
 * StatusUpdateTask that runs directly on the current thread, not through the queue.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

final class CopyBackupTask extends NetTask {

    private MessageKey key;
    private String sourcePath;
    private String destPrefix;
    private final MessagingService service;

    public CopyBackupTask(MessagingService service, MessageKey key, String sourcePath, String destPrefix, DoneCallback cb) {
        super(null, cb);
        this.service = service;
        this.key = key;
        this.sourcePath = sourcePath;
        this.destPrefix = destPrefix;
    }

    public final boolean run() {
        return copy(key, sourcePath);
    }

    private boolean copy(MessageKey key, String src) {
        Message msg = GetMessageTask.loadMessage(key, -1);
        if (msg == null) return false;
        MediaInfo media = (MediaInfo)msg.mediaInfo;
        if (media == null) {
            AppUtils.logEntry(334351025539460923L, new Object[]{new StringBuffer().append("").append(key).toString()});
            return false;
        }
        // A negative fileIndex counts as 0, so -1 gives destination suffix 1 and 3 gives 4.
        int idx = media.fileIndex;
        if (idx < 0) idx = 0;
        idx++;
        String dest = new StringBuffer().append(destPrefix).append(idx).toString();
        FileCache.ensureThumbsDir();
        OutputStream os = null;
        FileConnection destFc = null;
        FileConnection srcFc = null;
        InputStream in = null;
        int read = 0;
        long total = 0;
        try {
            destFc = AppUtils.openFileForWrite(dest);
            os = destFc.openOutputStream();
            srcFc = AppUtils.openFileConnection(src, 1);
            in = srcFc.openInputStream();
            // The copy is capped at the size measured here: with fileSize 2500, the third
            // 1024-byte read leaves 452 remaining, so only 452 bytes are written and the loop
            // stops.
            long fileSize = srcFc.fileSize();
            byte[] buf = new byte[1024];
            while ((read = in.read(buf)) != -1) {
                long remaining = fileSize - total;
                total += read;
                if (remaining < read) {
                    os.write(buf, 0, (int)remaining);
                    break;
                }
                os.write(buf, 0, read);
            }
            os.flush();
        } catch (Throwable e) {
            AppUtils.logEntry(-1724594943656417821L, new Object[]{new StringBuffer().append(dest).append(' ').append(e.toString()).toString()});
            return false;
        } finally {
            AppUtils.closeOutput(os);
            AppUtils.closeConnection(destFc);
            AppUtils.closeInput(in);
            AppUtils.closeConnection(srcFc);
        }
        // fileIndex changes only after the copy succeeded. The source is deleted only when the
        // status update also succeeds, so a failed save leaves both files in place.
        media.fileIndex = idx;
        StatusUpdateTask update = new StatusUpdateTask(service, msg, true, false, null);
        boolean ok = update.run();
        if (ok) {
            AppUtils.deleteFile(src);
        }
        return ok;
    }
}
