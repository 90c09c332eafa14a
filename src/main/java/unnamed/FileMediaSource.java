/*
 * Downloads a message's media file as a ranged transfer and hashes the bytes as they pass, unless
 * skipDigest is set. The constructor sets up the request ranges and a stall monitor.
 * parseResponse() reads the response's metadata fields. finish() combines those fields with the
 * counted bytes and computed hash to update the message, then tells the controller the download
 * completed, or reports the failure through an ErrorNotifier.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class FileMediaSource extends MediaTransfer {
   private Hashtable attributes = new Hashtable();
   private MessageKey config;
   private ChatDatabase listener;
   private String contentType;
   private String etag;
   private long expectedLength;
   private String expectedHash;
   private long maxAgeMs;
   private TransferSession session;
   private Status request;
   private long position = 0L;
   private boolean partial = false;
   private Digest3 digest;
   private long seekOffset = 0L;
   private long bytesRead = 0L;
   private final boolean skipDigest;

   public FileMediaSource(String baseUrl, String fileName, String token, long[] ranges, long length, MessageKey key, String sessionId, TransferSession session, ChatDatabase database) {
      this(baseUrl, fileName, token, ranges, length, key, sessionId, session, database, false);
   }

   public FileMediaSource(String baseUrl, String fileName, String token, long[] ranges, long length, MessageKey key, String sessionId, TransferSession session, ChatDatabase database, boolean skipDigest) {
      super((new StringBuffer()).append(baseUrl).append("?f=j").toString(), "file", sessionId, token, new String[]{fileName}, new Vector(), new Vector());
      this.skipDigest = skipDigest;
      long limit = LicenseStore.getLastSyncTime();
      // past the limit, the last 65536 bytes are requested on their own
      if(length > limit + 65536L) {
         // For limit 1,000,000 and length 2,000,000, the tail request covers 1,934,464 to
         // 2,000,000, the main ranges shrink to 0 to 1,000,000, and seekOffset is 934,464.
         long tailStart = length - 65536L;
         this.addRequest(new String[]{fileName}, tailStart, length, "file", sessionId, token);
         ranges = new long[]{0L, limit};
         this.seekOffset = tailStart - limit;
         this.partial = true;
         this.setRange(0, 0L, length);
      }

      this.setRanges(0, 0, ranges);
      // With skipDigest, the from and to parameters are left out as well as the hashing.
      if(!skipDigest) {
         this.addParam("from", MainController.getInstance().ownJid);
         this.addParam("to", key.jid);
      }

      this.config = key;
      this.session = session;
      this.listener = database;
      this.request = new Status();
      this.digest = new Digest3();
      this.request.key = this.config;
      StallWatchdog watchdog = new StallWatchdog(this, "mms file poller", fileName);
      // The watchdog is only attached to a session that is neither cancelled nor closed.
      if(!this.session.isCancelled() && !this.session.isClosed()) {
         this.setMonitor(0, 0, watchdog);
      }
   }

   public final void seek(long offset, long end) {
      long limit = LicenseStore.getLastSyncTime();
      // In partial mode the main ranges end at limit, so a start past it is pulled back to limit -
      // 1. For limit 1,000,000, an offset of 1,200,000 becomes 999,999.
      if(this.partial && offset > limit - 1L) {
         AppUtils.logEntry(-7872987558073049975L, new Object[]{(new StringBuffer()).append(limit - 1L).toString(), (new StringBuffer()).append(offset).toString()});
         offset = limit - 1L;
      }

      this.position = offset;
      this.setRange(0, offset, end);
   }

   public final int getPriorityLevel() {
      return 0;
   }

   public final void updatePriority(int priority) {
      super.updatePriority(priority);
      this.request.priority = priority;

      try {
         // The priority change is sent as a status packet only for messages that are not local;
         // any exception is swallowed.
         if(!this.session.getMessage().isLocal) {
            byte[] data = MessageCodec.statusToBytes(this.request);
            MainController.getInstance().sendPacket(data, (byte)55);
         }

      } catch (Exception e) {
         // the status update is best effort
      }
   }

   public final void transfer(OutputStream out, byte[] data, int offset, int length, int arg4, int arg5) throws IOException {
      if(!this.skipDigest) {
         this.digest.update(data, offset, length);
      }

      // bytesRead counts every byte passed on and becomes the media size in finish().
      this.bytesRead += (long)length;
      super.transfer(out, data, offset, length, arg4, arg5);
   }

   public final void parseResponse(InputStream input, int status) {
      try {
         MessageParser parser = new MessageParser(input);
         // The checks run in order: status 415, then an error field, then any status other than
         // 200 or 206. Each ends in an IllegalStateException with a localized text.
         if(status == 415) {
            AppUtils.logEntry(5571293141895976837L, new Object[]{(new StringBuffer()).append(parser.optString(AppConstants.errorKey, "")).toString()});
            throw new IllegalStateException(LangResources.getString(23));
         }

         if(parser.has(AppConstants.errorKey)) {
            AppUtils.logEntry(-754765466747861607L, new Object[]{(new StringBuffer()).append(parser.getString(AppConstants.errorKey)).toString()});
            throw new IllegalStateException(parser.getString(AppConstants.errorKey));
         }

         if(status != 200 && status != 206) {
            AppUtils.logEntry(-7229172989412183526L, new Object[]{(new StringBuffer()).append(status).toString()});
            throw new IllegalStateException(LangResources.getString(21));
         }

         this.contentType = parser.optString(AppConstants.mimeTypeKey, "");
         this.etag = parser.optString(AppConstants.urlKey, "");
         // -1 marks an unknown length and turns off the length check in finish().
         this.expectedLength = parser.optLong(AppConstants.sizeKey, -1L);
         this.expectedHash = parser.optString(AppConstants.fileHashKey, "");

         try {
            double seconds;
            if(!Double.isNaN(seconds = parser.getDouble(AppConstants.durationKey))) {
               // Seconds become milliseconds, so 12.5 gives 12500; a NaN value leaves maxAgeMs
               // unchanged.
               this.maxAgeMs = (long)(seconds * 1000.0D);
            }
         } catch (Throwable e) {
            AppUtils.logEntry(6747903007627802907L, new Object[]{e});
         }
      } catch (XmlException e) {
         AppUtils.logEntry(-2403225473105926943L, new Object[]{(new StringBuffer()).append(e.toString()).toString()});
         throw new IllegalStateException(LangResources.getString(21));
      } catch (IOException e) {
         AppUtils.logEntry(-7700212362520049349L, new Object[]{(new StringBuffer()).append(e.toString()).toString()});
         throw new IllegalStateException(LangResources.getString(21));
      }
   }

   public final void finish(boolean success, String error, Throwable cause) {
      MainController controller = MainController.getInstance();
      controller.transferTracker.update(this.session, this.isFinished());
      this.session.getMessage().state = 0;
      // A closed session counts as finished, so the download is cancelled instead of reported.
      if(this.isFinished()) {
         controller.cancelDownload(this.config);
      } else if(success) {
         if(!this.skipDigest) {
            long oldSize = this.session.getMessage().mediaSize;
            String oldHash = this.session.getMessage().hash;
            long received = this.bytesRead;
            String computedHash = AppUtils.digestToString(this.digest);
            // The counted size and hash replace the message's values only when overwriting, or
            // when the transfer began at byte 0 with no seek offset. Those are the only cases
            // where hashing started at the front of the file with no skipped span. Any change is
            // logged.
            if(this.session.getInfo().overwrite || this.position == 0L && this.seekOffset == 0L) {
               this.session.getMessage().mediaSize = received;
               this.session.getMessage().hash = computedHash;
               if(!this.session.getInfo().overwrite) {
                  long newSize = this.session.getMessage().mediaSize;
                  String newHash = this.session.getMessage().hash;
                  if(AppUtils.stringsDiffer(oldHash, newHash) || oldSize != newSize) {
                     AppUtils.logEntry(6944152719907817567L, new Object[]{(new StringBuffer()).append(AppUtils.maskNumberTail(oldHash)).toString(), (new StringBuffer()).append(oldSize).toString(), (new StringBuffer()).append(AppUtils.maskNumberTail(newHash)).toString(), (new StringBuffer()).append(newSize).toString()});
                  }
               }
            }

            // A length mismatch is only logged, and not at all in partial mode, where the skipped
            // span means fewer bytes arrive.
            if(this.expectedLength != -1L && this.expectedLength != received && !this.partial) {
               AppUtils.logEntry(-8654584531022195555L, new Object[]{(new StringBuffer()).append(received).toString(), (new StringBuffer()).append(this.expectedLength).toString()});
            }

            // A non-empty server hash that differs from the computed one wins and is stored on the
            // message.
            if(this.expectedHash != null && this.expectedHash.length() != 0 && AppUtils.stringsDiffer(this.expectedHash, computedHash)) {
               AppUtils.logEntry(673216182592478991L, new Object[]{(new StringBuffer()).append(AppUtils.maskNumberTail(this.expectedHash)).toString()});
               this.session.getMessage().hash = this.expectedHash;
            }

            // Duration is taken from maxAgeMs when it is unknown or in partial mode, in whole
            // seconds, so 12500 ms gives 12.
            if(this.maxAgeMs > 0L && (this.session.getMessage().duration <= 0 || this.partial)) {
               this.session.getMessage().duration = (int)(this.maxAgeMs / 1000L);
            }
         }

         controller.onDownloadComplete(this.session.getMessage().key, this.session.getMessage().mediaUrl, this.etag, this.session.getMessage().mediaSize, this.session.getMessage().hash, this.session.getMessage().duration, this.session.getMessage().isLocal, ((MediaInfo)this.session.getMessage().mediaInfo).details);
      } else {
         // On failure, the controller hears of it only after the status update calls back through
         // ErrorNotifier.
         this.listener.updateStatus(this.session.getMessage(), false, new ErrorNotifier(this, controller, error, cause));
      }

      // In every outcome, a temporary file whose path differs from the target path is handed to
      // migrateTemp().
      if(this.session.getInfo().tempPath != null && AppUtils.stringsDiffer(this.session.getInfo().tempPath, this.session.getInfo().targetPath)) {
         this.listener.migrateTemp(this.session.getInfo().tempPath);
      }

   }

   public final boolean isFinished() {
      return super.isFinished() || this.session.isClosed();
   }

   /**
    * Downloads the url's ranges through a DigestingSink that gets the same limit the constructor
    * uses, then stores the returned size and the computed hash on the message.
    */
   public static void fetchTo(String url, long[] ranges, Message message) throws IOException {
      long limit = LicenseStore.getLastSyncTime();
      Digest3 digest = new Digest3();
      message.mediaSize = HttpDownloader.download(null, 4096, url, -1L, 0L, ranges, new DigestingSink(ranges, limit, digest));
      message.hash = AppUtils.digestToString(digest);
   }

   /**
    * Static accessor through which ErrorNotifier and StallWatchdog reach the private session.
    */
   static TransferSession getSession(FileMediaSource source) {
      return source.session;
   }
}
