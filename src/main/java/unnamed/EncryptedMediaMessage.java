/*
 * Media message whose file is encrypted before upload. startProcessing hands it to an
 * EncryptMediaFileTask, which uses the static path builder, directory and chunk size here and
 * writes its results into the public fields. The package-level static wrappers give that task and
 * other callers access to the private cleanup, path and hash helpers.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public final class EncryptedMediaMessage
  extends MediaMessage
{

    public EncryptedMediaMessage(Message message, Status status, boolean newMsg, EncryptionPolicy policy, ChatDatabase store)
    {
        super(message, status, newMsg, policy, store);
    }

    /**
     * A new task is created on every call. The flag and the local runner are not used; the static
     * MediaTaskRunner.run schedules the task.
     */
    public final void startProcessing(boolean flag)
    {
        MediaTaskRunner runner = MainController.getInstance().mediaTaskRunner;
        EncryptMediaFileTask encryptmediafiletask = new EncryptMediaFileTask(this);
        MediaTaskRunner.run(encryptmediafiletask, null);
    }

    public MediaKey mediaKey;
    private static String encDirectory;
    private static String encExtension = ".enc";
    private static int chunkSize = 1024;
    public int mediaSize;
    public String encryptedPath;
    public byte[] encryptedBytes;
    private static String imageType = "image";
    private static String audioType = "audio";
    private static String liveAudioType = "live_audio";

    /**
     * All encrypted files live in one fixed subdirectory, enc_mms/, under the app's private
     * directory.
     */
    static
    {
        encDirectory = (new StringBuffer()).append(AppConstants.privateDirectory).append("enc_mms/").toString();
    }


    private void cleanUpEncryptedFile(String file)
    {
        FileConnection encryptedFile = null;
        try {
            byte[] appId = IdEncoder.encode(message.key);
            MainController controller = MainController.getInstance();
            // The packet of type 52, carrying the encoded message key, is sent before the file is
            // opened, so it goes out even when no file exists.
            controller.sendPacket(appId, (byte) 52);
            encryptedFile = (FileConnection) AppUtils.openConnection(file);

            if(!encryptedFile.exists()) {
                return;
            }
            
            encryptedFile.delete();
          }
          catch(IOException e) {
              AppUtils.logEntry(3614211703502049678L, new Object[0]);
          } 
          finally {
              AppUtils.closeConnection(encryptedFile);
        }
    }



    /**
     * Example: "/a/b/photo.jpg" gives base "photo" and the path encDirectory + "photo.enc". "clip"
     * with no dot keeps its full name. Two sources with the same base name map to the same path.
     */
    private static String buildEncryptedPath(String originalPath)
    {
        String filename = originalPath.substring(originalPath.lastIndexOf('/') + 1);
        int dotIndex = filename.lastIndexOf('.');
        String base = dotIndex < 0 ? filename : filename.substring(0, dotIndex);
        String path = AppUtils.toEscapedUrl((new StringBuffer()).append(encDirectory).append(base).append(encExtension).toString());
        (new StringBuffer("E2E_I DEBUG: filename is ")).append(filename).append(", base name is ").append(base).append(" new path is ").append(path);
        AppUtils.doNothing();
        return path;
    }

    /**
     * Returns 32 bytes from a fresh SHA1PRNG instance on each call.
     */
    public static byte[] generateRandomBytes()
    {
        byte[] random = new byte[32];
        HashPrng prng = HashPrng.create("SHA1PRNG");
        prng.nextBytes(random);
        return random;
    }

    public static String getEncDirectory()
    {
        return encDirectory;
    }

    public static int getChunkSize()
    {
        return chunkSize;
    }

    private static String computeHashList(Vector hashes, byte[] key)
    {
        // Returns null, after a log entry, when the list is missing or empty or the key is null.
        if(hashes == null || hashes.isEmpty() || key == null) {
            AppUtils.logEntry(-6169994080628976470L, new Object[0]);
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < hashes.size(); i++) {
            if(buffer.length() > 0) {
                buffer.append("\r\n");
            }
            String item = (String)hashes.elementAt(i);
            // A new HMAC is created per item, and the item's bytes use the platform default
            // encoding. Null items append nothing, and no separator is written for them.
            Hmac digest = new Hmac(key);

            if(item != null) {
                byte[] bytes = item.getBytes();
                digest.update(bytes, 0, bytes.length);


            byte[] hash = new byte[digest.getMacSize()];
            digest.doFinal(hash, 0);
            // Each MAC is cut to 20 bytes and URL-safe Base64 encoded. The results are joined with
            // CRLF.
            byte[] truncated = ByteUtils.truncate(hash, 20);
            String encoded = new String(UrlSafeBase64.encode(truncated));
            buffer.append(encoded);
          }
        }

        return buffer.toString();
    }

    /**
     * The message argument is ignored, so the path depends only on the source file name.
     */
    static String encryptedPathFor(EncryptedMediaMessage message, String sourceFile)
    {
        return buildEncryptedPath(sourceFile);
    }

    static void deleteEncryptedFile(EncryptedMediaMessage message, String encryptedFile)
    {
        message.cleanUpEncryptedFile(encryptedFile);
    }

    static String computeHashListFor(EncryptedMediaMessage message, Vector hashes, byte[] key)
    {
        return computeHashList(hashes, key);
    }
}
