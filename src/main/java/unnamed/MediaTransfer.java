package unnamed;

import java.util.Vector;

/**
 * The upload of a media file to the media server (see {@link Uploader}): the
 * file, or the byte ranges of it still to send, with the server's resume
 * marks.
 */
public class MediaTransfer extends Uploader {

    public MediaTransfer(String url, String field, String fileName, String contentType, String[] files, Vector parts, Vector attempts) {
        super(url, field, fileName, contentType, files, parts, attempts);
    }

    /** Adds a file to send from start to end; returns its index. */
    public final int addRequest(String[] files, long start, long end, String field, String fileName, String contentType) {
        return attach(files, start, end, field, fileName, contentType);
    }

    /** Sends only the given byte ranges of the attachment's file. */
    public final void setRanges(int part, int file, long[] ranges) {
        setRange(part, file, ranges);
    }

    /** Sends the attachment from start to end (-1: its end). */
    public final void setRange(int part, long start, long end) {
        setPartRange(part, start, end);
    }

    /** Goes on from offset to end (-1: the file's end). */
    public void seek(long offset, long end) {
        setRange(0, offset, end);
    }

    /**
     * Goes on from where the server says the upload stopped.
     *
     * @param tag the upload's resume mark (the message's time), -1 if it cannot resume
     */
    public final void setRange(int resumeOffset, long tag) {
        if (tag >= 0L) {
            addParam("resume", Long.toString(tag));
        }
        seek(resumeOffset, -1L);
    }

    /** Appends the file's hash to the upload URL's path, as the server wants it to resume. */
    public final void setSuffix(String suffix) {
        addParam("hash", suffix);
    }

    /** The counter of an encrypted upload, as the server gave it. */
    public final void setCtr(String ctr) {
        addParam("ctr", ctr);
    }

    /** The upload is over: success, or the error text and its cause. */
    public void finish(boolean success, String error, Throwable cause) {
    }

    public final void onComplete(boolean success, String fileName, Throwable error) {
        super.onComplete(success, fileName, error);
        finish(success, error == null ? null : error.getMessage(), error);
    }
}
