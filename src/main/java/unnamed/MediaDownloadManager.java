package unnamed;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Runs the downloads of media files: at most a few at a time, the others
 * waiting in a queue. Automatic downloads (of media that came in, as the
 * settings allow) start a little after they are queued, so that a burst of
 * incoming messages is received first. Keeps the partial files of broken
 * downloads so that they can go on later, and a hash index of downloaded
 * files so that a file that came twice is not fetched twice.
 */
public final class MediaDownloadManager {

    /** Where the parts of broken downloads are kept. */
    static final String partialDir = new StringBuffer().append(AppConstants.privateDirectory).append("partial/").toString();

    private static final int MAX_RUNNING = 2;
    private static final int THUMB_SIZE = 96;
    private static final int THUMB_QUALITY = 80;

    /** Requests to the image scaler for the thumbnails of downloaded images. */
    private static final RequestQueue thumbnails = new RequestQueue();

    /** Bytes free where the last download went, -1 before the first. */
    long freeSpace = -1L;

    /** Set to TRUE when a media URL that had expired is known again. */
    Mailbox listener = new Mailbox(Boolean.FALSE);

    private final AbstractIndex indexes;
    private final ChatDatabase transport;
    private final Vector pending = new Vector();
    private final Vector running = new Vector();
    private final Hashtable tried = new Hashtable();
    private boolean sleeping = false;

    /**
     * @param indexes   opens the hash index of downloaded files
     * @param transport the message store the downloads report to
     */
    public MediaDownloadManager(AbstractIndex indexes, ChatDatabase transport) {
        this.indexes = indexes;
        this.transport = transport;
    }

    /** Queues an automatic download of the message's media. */
    public final void enqueue(Message message) {
        synchronized (this) {
            for (int i = 0; i < this.pending.size(); i++) {
                if (((PendingDownload) this.pending.elementAt(i)).file.equals(message.key)) {
                    return;
                }
            }
            this.pending.addElement(new PendingDownload(this, message));
            if (this.sleeping) {
                return;
            }
            this.sleeping = true;
        }
        new AutoDownloadSleeper(this).start();
    }

    /** Fetches the message's media now, as the user asked in its chat (packet 60): not an automatic download. */
    public final void fetch(MessageKey key) {
        Message message = this.transport.getMessage(key, true);
        if (message == null || message.mediaUrl == null) {
            AppUtils.logEntry(-5529683420867131027L, new Object[]{String.valueOf(key)});
            return;
        }
        MediaDownloadTask2 task = new MediaDownloadTask2(this, message, false, message.mediaKey != null);
        synchronized (this) {
            this.running.addElement(task);
        }
        message.flags |= 0x100;
        this.transport.updateStatus(message, true, new StartAction(this, task));
    }

    /** True if an automatic download of this message ran before; marks it as run. */
    public final synchronized boolean wasSeen(Message message) {
        return this.tried.put(message.key, Boolean.TRUE) != null;
    }

    /** Starts queued downloads while fewer than the most allowed are running. */
    static void kickPending(MediaDownloadManager manager) {
        while (true) {
            PendingDownload next;
            synchronized (manager) {
                manager.sleeping = false;
                if (manager.pending.isEmpty() || manager.running.size() >= MAX_RUNNING) {
                    return;
                }
                next = (PendingDownload) manager.pending.elementAt(0);
                manager.pending.removeElementAt(0);
            }
            Message message = manager.transport.getMessage(next.file, true);
            if (message == null || message.mediaUrl == null) {
                AppUtils.logEntry(-5529683420867131027L, new Object[]{new StringBuffer().append(next.file).toString()});
                continue;
            }
            AppUtils.logEntry(2248561133916487208L, new Object[]{new StringBuffer().append(next.file).toString(), new StringBuffer().append(next.mediaType).toString(), new StringBuffer().append(System.currentTimeMillis() - next.startMillis).toString()});
            MediaDownloadTask2 task = new MediaDownloadTask2(manager, message, true, message.mediaKey != null);
            synchronized (manager) {
                manager.running.addElement(task);
            }
            message.flags |= 0x100;
            manager.transport.updateStatus(message, true, new StartAction(manager, task));
        }
    }

    /** A download ended: makes room for the next one. */
    static void onTaskFinished(MediaDownloadManager manager, MediaDownloadTask2 task) {
        synchronized (manager) {
            manager.running.removeElement(task);
        }
        kickPending(manager);
    }

    /** True if the settings let media of the message's type be fetched without asking. */
    static boolean canAutoDownloadFor(MediaDownloadManager manager, Message message) {
        int setting;
        switch (message.mediaType) {
            case 1:
                setting = LicenseStore.getLoginMode();
                break;
            case 2:
                setting = ((Integer) PrivacyStore.getIntSetting(71)).intValue();
                break;
            case 3:
                setting = ((Integer) PrivacyStore.getIntSetting(72)).intValue();
                break;
            default:
                return false;
        }
        if (!PlatformDetector.isNotLegacyFeaturePhone() && setting >= 1) {
            setting++;
        }
        // 0: never, 1: over WLAN only, 2 and 3: always
        return setting >= 2 || setting == 1 && DeviceInfo.isWlanNetwork();
    }

    /** Room a download of this type needs on the phone, in bytes. */
    static long requiredSpaceFor(MediaDownloadManager manager, byte mediaType) {
        switch (mediaType) {
            case 1:
                return 512000L;
            case 2:
                return 1048576L;
            default:
                return 16777216L;
        }
    }

    /** True if the folder media of this type goes to has room for a download. */
    static boolean hasSpaceFor(MediaDownloadManager manager, byte mediaType) {
        String path = MediaInfo.buildPath(mediaType, 0, AppConstants.binExtension);
        FileConnection dir = null;
        try {
            dir = AppUtils.openFileConnection(path.substring(0, path.lastIndexOf('/') + 1), 1);
            manager.freeSpace = dir.availableSize();
        } catch (Exception e) {
            AppUtils.logEntry(-3322163302939560211L, new Object[]{new StringBuffer().append(e).toString()});
            return true;
        } finally {
            AppUtils.closeConnection(dir);
        }
        return manager.freeSpace >= requiredSpaceFor(manager, mediaType);
    }

    static AbstractIndex getConfig(MediaDownloadManager manager) {
        return manager.indexes;
    }

    static ChatDatabase getTransport(MediaDownloadManager manager) {
        return manager.transport;
    }

    /** Has the image scaler make the thumbnail of a downloaded image; the task gets its path. */
    static void queueImage(String path, DownloadTask task) {
        thumbnails.enqueueScaled(path, THUMB_SIZE, THUMB_SIZE, THUMB_QUALITY, Defaults.previewFormat, task);
    }

    /**
     * The media URL with its host replaced by an address of that host, as the
     * host table gives it (Asha phones cannot look up the media hosts; tests
     * point every host at a machine of their own).
     */
    static String rewriteHost(String url) {
        if (url == null) {
            return null;
        }
        int hostStart = url.indexOf("://");
        if (hostStart < 0) {
            return url;
        }
        hostStart += 3;
        int hostEnd = url.indexOf('/', hostStart);
        if (hostEnd < 0) {
            hostEnd = url.length();
        }
        String address = HostLookup.findHost(url.substring(hostStart, hostEnd), (int) (System.currentTimeMillis() % 8L));
        if (address == null) {
            return url;
        }
        return new StringBuffer().append(url.substring(0, hostStart)).append(address).append(url.substring(hostEnd)).toString();
    }

    /** Rewrites the host of the message's media URL where the phone or the test setup needs it. */
    static void rewriteUrl(Message message) {
        if (PlatformDetector.ashaPlatform || HostLookup.localHost() != null) {
            message.mediaUrl = rewriteHost(message.mediaUrl);
        }
    }

    /**
     * Tells the media server that the message's file was received: posts data
     * (the file's hash and type, or its key) to target.
     */
    static void sendAck(MessageKey key, String target, byte[] data) {
        if (target == null || !target.startsWith(AppConstants.httpPrefix) && !target.startsWith(AppConstants.httpsPrefix)) {
            AppUtils.logEntry(-7753380062962337491L, new Object[]{new StringBuffer().append(key).toString(), new StringBuffer().append(AppUtils.maskLastSegment(target)).toString()});
            return;
        }
        HttpRequest request = null;
        try {
            request = new HttpRequest(new StringBuffer().append(target).append(target.indexOf('?') >= 0 ? '&' : '?').append("ack=1").toString(), HttpRequest.METHOD_POST, 0);
            request.setRequestProperty(AppConstants.contentTypeHeader, "application/octet-stream");
            request.setRequestProperty(AppConstants.contentLengthHeader, Integer.toString(data.length));
            OutputStream out = request.getOutputStream();
            out.write(data);
            out.flush();
            int code = request.getResponseCode();
            AppUtils.logEntry(6188392719960426130L, new Object[]{new StringBuffer().append(key).toString(), new StringBuffer().append(code).toString()});
        } catch (Exception e) {
            AppUtils.logEntry(-1087611451853316904L, new Object[]{new StringBuffer().append(key).toString(), new StringBuffer().append(e).toString()});
        } finally {
            if (request != null) {
                request.close();
            }
        }
    }
}
