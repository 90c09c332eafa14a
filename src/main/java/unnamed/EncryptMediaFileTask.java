/*
 * Encrypts a media file into the private encryption directory in passes, so a source that is still
 * being written can keep growing while it is read. One pass copies from the last byte count
 * onward, and the loop ends after the first pass that begins with the source marked complete. The
 * results are stored on the shared EncryptedMediaMessage: the encrypted path, digest, media key,
 * plaintext length and hash. onTaskComplete then either enqueues an upload or deletes the
 * encrypted file.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Task that reads a local media file, encrypts it while computing its
 * plaintext hash, writes the encrypted file to disk, and then enqueues
 * the corresponding {@link MediaUploadTask} once complete.
 */
public final class EncryptMediaFileTask
  extends BackgroundTask
{
    /**
     * Shared with the caller; runTask fills in its encryption results and onTaskComplete reads
     * them back.
     */
    private final EncryptedMediaMessage media;
    public EncryptMediaFileTask(EncryptedMediaMessage message)
    {
        super("AX_ENCRYPT_MEDIA_FILE");
        media = message;
    }

    public final boolean runTask()
    {
        long taskStart;
        FileConnection inputFile;
        FileConnection outputFile;
        String inputPath;
        String outputPath;
        byte[] aesKey;
        OutputStream encryptedStream;
        MediaOutputStream cipherOutput;
        taskStart = System.currentTimeMillis();
        inputFile = null;
        outputFile = null;
        inputPath = null;
        outputPath = null;
        encryptedStream = null;
        cipherOutput = null;
        inputPath = AppUtils.toEscapedUrl(media.fileInfo.fullPath);
        new StringBuffer("E2E_I: full path is ").append(inputPath).append(" permanent full path is ").append(media.fileInfo.permanentFullPath);
        AppUtils.doNothing();
        outputPath = EncryptedMediaMessage.encryptedPathFor(media, inputPath);
        // Stored before any I/O so the cancel branch of onTaskComplete can find and delete the
        // file, even if encryption failed part way.
        media.encryptedPath = outputPath;
        AppUtils.mkdir(EncryptedMediaMessage.getEncDirectory());
        AppUtils.doNothing();
        try {
            inputFile = AppUtils.openFileConnection(inputPath, 1);
            // Modes follow the JSR-75 Connector constants: 1 opens the source for reading, 3 opens
            // the target for reading and writing. Sources with the same base name share one target
            // path, so an existing target is truncated rather than appended to.
            outputFile = AppUtils.openFileConnection(outputPath, 3);
            if (!outputFile.exists()) {
                outputFile.create();
            } else {
                AppUtils.logEntry(-6461724556973309001L, new Object[] {(new StringBuffer()).append(outputPath).toString() });
                outputFile.truncate(0L);
            }
            long l = outputFile.fileSize();
            // After create or truncate the size is 0, so the stream starts at offset 0.
            encryptedStream = outputFile.openOutputStream(l <= 0L ? 0L : l);
            // The AES key is looked up by the message key id, and the same key is used later to
            // derive media.mediaKey.
            aesKey = MediaTaskRunner.getMediaKey(media.message.key.id);
            cipherOutput = new MediaOutputStream(encryptedStream, aesKey, media.message.mediaType);
            // From here on, l is the count of plaintext bytes already copied, and it is the offset
            // where each pass resumes.
            l = 0L;
            HashingOutputStream hashingStream = new HashingOutputStream(media, cipherOutput);
            boolean close = false;
            do {
                // Completion is checked at the start of a pass, so one more full pass runs after
                // the source is marked complete and picks up its last bytes.
                if (media.isSourceComplete()) {
                    close = true;
                }
                long l2 = inputFile.fileSize();
                if (l > 0L) {
                    // The file counts as grown only if its size strictly exceeds the copied count.
                    // Example: 40000 copied and size 40000 means no growth, so the task sleeps one
                    // second and checks again; size 52000 is logged and copied from offset 40000.
                    if (!hasGrown(l2, l)) {
                        // give a file that is still being written a moment to grow
                        AppUtils.sleepMs(1000L);
                        long l3 = inputFile.fileSize();
                        if (!hasGrown(l3, l)) {
                            AppUtils.logEntry(-3668385535508658889L, new Object[] {(new StringBuffer()).append(l3).toString(), (new StringBuffer()).append(l).toString() });
                            MainController controller = MainController.getInstance();
                            // In a do-while, continue jumps to the while test. While still
                            // connected and not complete, the task retries; once disconnected, it
                            // leaves the loop and finishes with the bytes copied so far.
                            if (controller.isConnected()) {
                                continue;
                            }
                            break;
                        }
                        AppUtils.logEntry(6346834107681958845L, new Object[] {(new StringBuffer()).append(l3).toString(), (new StringBuffer()).append(l).toString() });
                    } else {
                        AppUtils.logEntry(1458714621293303282L, new Object[] {(new StringBuffer()).append(l2).toString(), (new StringBuffer()).append(l).toString() });
                    }
                }
                // Each pass reads from offset l to the current end and writes through
                // cipherOutput, with the hashing stream also given to the copy.
                FileStreamer.copyTo(cipherOutput, EncryptedMediaMessage.getChunkSize(), inputPath, -1L, l, media.transferContext, hashingStream);
                l = hashingStream.getByteCount();
                cipherOutput.flush();
                encryptedStream.flush();
            } while (!close);
            new StringBuffer("PLAINTEXT HASH is ").append(hashingStream.getHash()).append(" length is ").append(hashingStream.getByteCount());
            AppUtils.doNothing();
            // The digest, key, length and hash are read from the streams before they are closed.
            media.encryptedBytes = cipherOutput.getDigest();
            media.mediaKey = MediaKeyFactory.create(media.encryptedBytes, aesKey);
            media.message.decryptedLength = hashingStream.getByteCount();
            media.message.hash = hashingStream.getHash();
            try {
                cipherOutput.close();
            } catch (Exception e) {
                AppUtils.logEntry(5488234121677615860L, new Object[] {(new StringBuffer()).append(e).toString() });
            }
            // Cleared so the finally block gets null instead of the already-closed stream.
            cipherOutput = null;
            AppUtils.closeOutput(encryptedStream);
            encryptedStream = null;
            AppUtils.logEntry(-7373854964974946867L, new Object[] { 
                        (new StringBuffer()).append(inputPath).toString(), (new StringBuffer()).append(inputFile.fileSize()).toString(), (new StringBuffer()).append(outputPath).toString(), (new StringBuffer()).append(outputFile.fileSize()).toString(),
                        (new StringBuffer()).append(System.currentTimeMillis() - taskStart).toString()
                    });
            return true;
          }
          catch(IOException ioException) {
           
            AppUtils.logEntry(193887755963862248L, new Object[] {
                (new StringBuffer()).append(inputPath).toString(),
                (new StringBuffer()).append(outputPath).toString(),
                (new StringBuffer()).append(ioException).toString()
              });
            // On an I/O failure the paths and the exception are logged and false is returned. The
            // finally block still closes both files and both streams.
            return false;
          }
          finally {
            AppUtils.closeConnection(inputFile);
            AppUtils.closeOutput(cipherOutput);
            AppUtils.closeOutput(encryptedStream);
            AppUtils.closeConnection(outputFile);
          }
      }

    public final void onTaskComplete()
    {
        // The existing MediaInfo is kept if there is one, so only encryptedBytes is overwritten.
        MediaInfo mediaInfo = (MediaInfo)media.message.mediaInfo;
        if(mediaInfo == null) {
            mediaInfo = new MediaInfo();
        }
        mediaInfo.encryptedBytes = media.encryptedBytes;
        media.message.mediaInfo = mediaInfo;
        // A cancelled message gets no upload, and its encrypted file is removed through
        // EncryptedMediaMessage.
        if(!media.isCancelled()) {
            AppUtils.logEntry(5043270997478252892L, new Object[] {(new StringBuffer()).append(media.encryptedPath).toString(), (new StringBuffer()).append(media.message.key.id).toString() });
            EncryptedUploadRequest encryptedMediaUpload = new EncryptedUploadRequest(media, Message.mediaTypeToString(media.message.mediaType));
            MainController controller = MainController.getInstance();
            controller.enqueue(encryptedMediaUpload);
        } else {
            EncryptedMediaMessage.deleteEncryptedFile(media, media.encryptedPath);
        }
    }

    private static boolean hasGrown(long current, long baseline)
    {
        return current > baseline ? true:false;
    }
}
