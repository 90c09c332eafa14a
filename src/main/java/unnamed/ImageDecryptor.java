package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Class to decrypt media files.
 */
public final class ImageDecryptor {

    private byte[] mediaKey;

    private long length;

    private final Message info;
    private final ChatId config;
    private String path;
    private final ChatDatabase callback;
    private final boolean flag;
    private final long createdAt;

    /**
     * Construct an instance of the class.
     *
     * @param info      the message holding the media information.
     * @param config    holds the path of the encrypted file.
     * @param callback  used to run the follow-up task.
     * @param flag      not used; the flag is always false.
     * @param createdAt passed on to the download task.
     */
    public ImageDecryptor(Message info, ChatId config,
                          ChatDatabase callback, boolean flag,
                          long createdAt) {
        this.info = info;
        this.config = config;
        this.path = config.chatName;
        this.callback = callback;

        /*
         * Get the media information from the payload of the message
         */
        MediaInfo t =
                (MediaInfo) this.info.mediaInfo;

        if (t != null) {
            // mediaKey stays null when the message carries no MediaInfo.
            this.mediaKey = t.mediaKey;
        }

        this.length = this.info.mediaSize;

        new StringBuffer("E2E_I: mediaKey for decrypting is ")
                .append(new String(Base64Codec.encode(this.mediaKey)))
                .append(" with decrypted length: ").append(this.length)
                .append(" and dup: false");
        AppUtils.trace();
        // The flag is forced to false whatever is passed in, so start() always decrypts.
        this.flag = false;
        this.createdAt = createdAt;
    }

    /**
     * Start the decryption process.
     */
    public final void start() {
        boolean result = flag;
        // The same digest feeds both the decrypting stream and the key derivation in DecryptTask.
        byte[] data =
                MediaTypes.typeDigest(info.mediaType);
        if (!result) {
            result = decryptToFile(data);
        }
        // The follow-up DecryptTask is queued only after a successful decryption; on failure
        // nothing further happens.
        if (result) {
            AppUtils.logEntry(3163903986127368765L, new Object[]{});
            callback.writeData(config, new DecryptTask(this, data));
        }
    }

    /**
     * Decrypt the buffer read from (fc_in) to a file with the same name
     * except it does not have the .enc included.
     *
     * @return false if some IO problem occurred.
     */
    private boolean decryptToFile(byte[] input) {

        InputStream fc_in = null;
        OutputStream fc_out = null;

        FileConnection fc_in1 = null;
        FileConnection fc_out2 = null;

        DecryptingInputStream decryptor =
                null;

        long totalRead = 0;

        final long begTime = System.currentTimeMillis();

        AppUtils.trace();
        String encPath = path;

        /**
         * Construct the desired full path for the file
         */
        String fullPath = buildPlainPath(encPath,
                stripEncExtension(encPath));

        try {

            /*
             * This FileConnection for fc_out is for reading and for writing
             * as we truncate data if file exists.
             */
            fc_out2 =
                    AppUtils.openFileConnection(fullPath,
                            Connector.READ_WRITE);


            // Again this open connection will be just to read the file
            fc_in1 = (FileConnection) AppUtils.openConnection(encPath);


            // create() throws if the file exists, so an existing output is truncated instead of
            // re-created.
            if (fc_out2.exists()) {
                new StringBuffer("E2E_I: encrypted image file exists, truncating ")
                        .append(fullPath);
                AppUtils.trace();
                fc_out2.truncate(0L);
            } else {
                new StringBuffer("E2E_I: encrypted image file create ").append(fullPath);
                AppUtils.trace();
                // this throws an IOException if file exists!
                fc_out2.create();
            }

            fc_out = fc_out2.openOutputStream();


            // A missing input is only logged here; the method carries on.
            if (!fc_in1.exists()) {
                AppUtils.logEntry(1865985435670456251L, new Object[]{});
            }

            new StringBuffer("E2E_I: length of encrypted file is ")
                    .append(fc_in1.fileSize());
            AppUtils.trace();

            fc_in = fc_in1.openInputStream();

            int amount;

            decryptor =
                    new DecryptingInputStream(fc_in,
                            mediaKey,
                            input,
                            fc_in1.fileSize());

            final byte[] buffer = new byte[2048];

            // read
            while (totalRead < length) {

                int len = 2048;
                // The chunk is capped at the bytes still owed, so at most length bytes are
                // written. For example, with length 5000 the reads are 2048, 2048 and then 904.
                if ((int) (length - totalRead) < len) {
                    len = (int) (length - totalRead);
                }

                // This sentinel stays -2 if read throws, which the branch below treats as failure
                // rather than end of stream.
                amount = -2;

                try {
                    amount = decryptor.read(buffer, 0, len);
                } catch (Exception e) {
                    AppUtils.logEntry(8104704824432526025L, new Object[]{"" + e});
                }

                // if end of stream has been reached
                if (amount == -1) {
                    // If the stream ends before length bytes, the loop stops and the short file
                    // still counts as success.
                    break;
                } else if (amount < 0) {
                    AppUtils.logEntry(-3793510637939569443L, new Object[]{});
                    // The finally block still closes everything. chatName is left unchanged and
                    // the .enc file is kept.
                    return false;
                } else if (amount != 0) {
                    fc_out.write(buffer, 0, amount);
                    totalRead += amount;
                }
            }

            fc_out.flush();
            // Log the file size and the time the decryption took
            AppUtils.logEntry(-5451458730194050066L,
                    new Object[]{"" + fc_out2.fileSize(),
                            (System.currentTimeMillis() - begTime) + ""});

            // Update path info
            this.config.chatName = fullPath;

            // Do some clean up!
            AppUtils.closeInput(decryptor);
            // The variable is nulled so the finally block gets null instead of an already closed
            // stream.
            decryptor = null;
            AppUtils.closeInput(fc_in);
            fc_in = null;
            // Delete *.enc file as not required
            fc_in1.delete();

        }
        // Error Handling
        catch (IOException ex) {
            AppUtils.logEntry(6376909366020266533L, new Object[]{"" + ex});
            return false;
        } finally {
            AppUtils.closeOutput(fc_out);
            AppUtils.closeConnection(fc_out2);
            AppUtils.closeInput(decryptor);
            AppUtils.closeInput(fc_in);
            AppUtils.closeConnection(fc_in1);
        }

        return true;
    }

    private static String stripEncExtension(String encPath) {
        // The path must contain '/', since lastIndexOf returning -1 makes substring throw. The
        // leading '/' is kept so it can be joined back to the directory.
        String name =
                encPath.substring(encPath.lastIndexOf('/'));

        new StringBuffer("E2E_I original name is ").append(name);
        AppUtils.trace();

        if (name.endsWith(".enc")) {
            // Only "enc" is removed and the dot stays. For example, "/photo.enc" becomes
            // "/photo.".
            name = name.substring(0, name.length() - 3);
        }
        return name;
    }

    private String buildPlainPath(String encPath, String plainFileName) {
        int lastIndexOf = encPath.lastIndexOf('/');

        String directory = encPath.substring(0, lastIndexOf);

        new StringBuffer("E2E_I original path is ").append(directory);
        AppUtils.trace();

        String typeExtension =
                MediaInfo.extensionFor(this.info.mimeType);

        // For "/a/b/photo.enc", the directory is "/a/b" and the name is "/photo.", so the result
        // is "/a/b/photo." followed by the type extension.
        String fullPath = directory + plainFileName + typeExtension;
        new StringBuffer("E2E_I: full path for unencrypted image is ").append(fullPath);
        AppUtils.trace();
        return fullPath;
    }

    static byte[] getMediaKey(ImageDecryptor decryptor) {
        return decryptor.mediaKey;
    }

    static Message getInfo(ImageDecryptor decryptor) {
        return decryptor.info;
    }

    static ChatId getConfig(ImageDecryptor decryptor) {
        return decryptor.config;
    }

    static boolean isFlag(ImageDecryptor decryptor) {
        return decryptor.flag;
    }

    static ChatDatabase getCallback(ImageDecryptor decryptor) {
        return decryptor.callback;
    }

    static long getCreatedAt(ImageDecryptor decryptor) {
        return decryptor.createdAt;
    }
}
