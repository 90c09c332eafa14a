package unnamed;

import javax.microedition.io.file.FileConnection;

/**
 * What a message with media (an image, a voice note or other audio, a video,
 * a document) keeps about its file besides the message itself: where the
 * file is on the phone, its hash and key, its thumbnails and how long the
 * server keeps it. The static part says where media files go and what kind a
 * file or mime type is.
 */
public final class MediaInfo {

    /** Key of the file's entry in the media cache, -1 if it has none. */
    public long cacheKey = -1L;

    /** The cache entry of the file this one was forwarded from, or null. */
    public ChatId sourceKey;

    /** Details the server sent with the file (its answer to the upload). */
    public String details;

    /** SHA-256 of the encrypted file, once it is encrypted for sending. */
    public byte[] encryptedBytes;

    /** SHA-256 of the file as the sender gave it. */
    public byte[] fileHash;

    /** Number of the last copy of the file made into the thumbnails folder, -1 if none. */
    public int fileIndex = -1;

    /** Where the file is on the phone, or null while it is not downloaded. */
    public String localPath;

    /** The key the file is encrypted with, null for a plain file. */
    public byte[] mediaKey;

    /** Key material of an encrypted upload, kept until the upload is sent. */
    public byte[] keyData;

    /** The URL the file is uploaded to. */
    public String url;

    /** Number of the thumbnail of the sizes made for it, 0 if none. */
    public int sizeLevel;

    /** Number of the thumbnail shown in the chat, 0 if none. */
    public int thumbnailLevel;

    /** When the message sorts in its chat. */
    public long sortTime = -1L;

    /** Until when the server keeps the file, -1 if not known. */
    private long expiresAt = -1L;

    public MediaInfo() {
    }

    /** The media data of a message: its key is the message's (base64 in Message.mediaKey). */
    public MediaInfo(Message message) {
        this.sortTime = message.timestamp;
        if (message.mediaKey != null) {
            this.mediaKey = Base64Codec.decode(message.mediaKey);
        }
    }

    public MediaInfo(Message message, long expiresAt, boolean onlyIfLater) {
        this(message);
        setExpiresAt(expiresAt, onlyIfLater);
    }

    /** A copy for a forwarded message. */
    public MediaInfo(MediaInfo original, Message copy) {
        this(copy);
        if (original != null) {
            this.cacheKey = original.cacheKey;
            this.sourceKey = original.sourceKey;
            this.fileHash = original.fileHash;
            this.mediaKey = original.mediaKey;
            this.localPath = original.localPath;
            this.sizeLevel = original.sizeLevel;
            this.thumbnailLevel = original.thumbnailLevel;
            this.expiresAt = original.expiresAt;
        }
    }

    public final void setExpiresAt(long expiresAt, boolean onlyIfLater) {
        if (!onlyIfLater || expiresAt > this.expiresAt) {
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Until when the server keeps the file, -1 if not known.
     *
     * @param inSeconds true for seconds, false for milliseconds
     */
    public final long getSize(boolean inSeconds) {
        if (this.expiresAt < 0L) {
            return -1L;
        }
        return inSeconds ? this.expiresAt / 1000L : this.expiresAt;
    }

    /**
     * When the message sorts in its chat.
     *
     * @param untilExpiry true to sort it by the time its file expires, when that is later
     */
    public final long getSortTime(boolean untilExpiry) {
        return untilExpiry ? Math.max(this.sortTime, this.expiresAt) : this.sortTime;
    }

    /** True for the kinds of message that come with a file (image, audio, video, document). */
    public static boolean isMediaType(byte type) {
        return type == 1 || type == 2 || type == 3 || type == 9;
    }

    /** True for the kinds of media this client downloads and plays (image, audio, video). */
    public static boolean isDownloadable(byte type) {
        return type == 1 || type == 2 || type == 3;
    }

    public static boolean hasMemoryCard() {
        return System.getProperty("fileconn.dir.memorycard") != null;
    }

    /** True if the phone has a memory card and it is in. */
    public static boolean isMemoryCardAvailable() {
        String root = System.getProperty("fileconn.dir.memorycard");
        if (root == null) {
            return false;
        }
        FileConnection card = null;
        try {
            card = AppUtils.openFileConnection(root, 1);
            return card.exists();
        } catch (Exception e) {
            return false;
        } finally {
            AppUtils.closeConnection(card);
        }
    }

    /** True if copies of media files (and their thumbnails) are kept on the memory card. */
    public static boolean isEnabled() {
        return isMemoryCardAvailable();
    }

    /** True if decrypted media files get their copy on the memory card as well. */
    public static boolean isDecryptEnabled() {
        return isEnabled();
    }

    /** The extension of a file name or path, without the dot; "" if it has none. */
    public static String getExtension(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1) : "";
    }

    /** The file extension (without the dot) for a mime type. */
    public static String extensionFor(String mimeType) {
        if (mimeType == null) {
            return AppConstants.binExtension;
        }
        String type = mimeType.toLowerCase();
        int semicolon = type.indexOf(';');
        boolean opus = type.indexOf("opus") >= 0;
        if (semicolon >= 0) {
            type = type.substring(0, semicolon).trim();
        }
        if (type.equals("image/jpeg") || type.equals("image/jpg")) {
            return AppConstants.jpgExtension;
        } else if (type.equals("image/png")) {
            return AppConstants.pngExtension;
        } else if (type.equals("image/gif")) {
            return AppConstants.gifExtension;
        } else if (type.equals("audio/amr")) {
            return AppConstants.amrExtension;
        } else if (type.equals("audio/aac")) {
            return AppConstants.aacExtension;
        } else if (type.equals("audio/mp4")) {
            return AppConstants.m4aExtension;
        } else if (type.equals("audio/mpeg")) {
            return AppConstants.mp3Extension;
        } else if (type.equals("audio/ogg") && opus) {
            return AppConstants.opusExtension;
        } else if (type.equals("audio/3gpp") || type.equals("video/3gpp")) {
            return AppConstants.threeGpExtension;
        } else if (type.equals("video/mp4")) {
            return AppConstants.mp4Extension;
        }
        return AppConstants.binExtension;
    }

    /** Path of a new file for media made on this phone (a photo saved, a voice note recorded). */
    public static String newFilePath(byte type, String extension) {
        return buildPath(type, 0, extension);
    }

    /**
     * Path of a new file for media of the given type: in the phone's folder for
     * that kind of media, else in the app's media folder.
     *
     * @param subtype 1 for a voice note (audio)
     */
    public static String buildPath(byte type, int subtype, String extension) {
        String dir = null;
        String prefix;
        switch (type) {
            case 1:
                dir = System.getProperty("fileconn.dir.photos");
                prefix = "IMG-";
                break;
            case 2:
                if (subtype != 1) {
                    dir = System.getProperty("fileconn.dir.music");
                }
                prefix = subtype == 1 ? "PTT-" : "AUD-";
                break;
            case 3:
                dir = System.getProperty("fileconn.dir.videos");
                prefix = "VID-";
                break;
            default:
                prefix = "DOC-";
        }
        if (dir == null) {
            dir = new StringBuffer().append(AppUtils.getMediaRootDirectory()).append(AppConstants.appName).append("/").toString();
            AppUtils.mkdir(dir);
        }
        return new StringBuffer().append(dir).append(prefix).append(TransferTask.newTransferId()).append('.').append(extension).toString();
    }

    /** The URL without its query and fragment. */
    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    /** The URL with the media type added, as the message carries it. */
    public static String buildUrl(String url, byte type) {
        String name = Message.mediaTypeToString(type);
        if (url == null || name == null) {
            return url;
        }
        return new StringBuffer().append(url).append(url.indexOf('?') >= 0 ? '&' : '?').append("type=").append(name).toString();
    }
}
