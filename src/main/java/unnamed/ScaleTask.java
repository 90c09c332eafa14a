/*
 * Prepares an image file for sending by driving a Defaults request through phases recorded in
 * state: 1 is the preview fit, 2 is the 96x96 fit, 3 is the final scale or compress, and 10 means
 * released. start() must create the request before process() runs, because every phase calls
 * through it. Each onFetched callback advances the phase. evaluateResult decides whether the
 * original file can be sent as is or must be scaled. ensureScaled repeats compress and resize
 * steps until the file fits. onFailure allows one retry at 800x800, and release() ends the task.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

public final class ScaleTask implements ScaleListener {
   private boolean ended = false;
   /**
    * Set by start() and set back to null by release().
    */
   private Defaults request = null;
   private String sourcePath;
   private ScaleJob job;
   private final ChatDatabase host;
   /**
    * onFetched and onFailure both branch on this phase value; 10 makes them skip their work after
    * release.
    */
   private int state = 0;
   private byte result;
   /**
    * Created lazily and kept, so the quality and halving progress survive from one onFetched call
    * to the next.
    */
   private ScaleState scaleState = null;
   /**
    * Limits the 800x800 fallback in onFailure to a single attempt.
    */
   private boolean retried = false;
   private MediaEntry2 info = null;
   /**
    * Ensures readFile runs at most once, even when it returns null.
    */
   private boolean infoLoaded = false;
   private final long maxFileSize;
   private final int maxDim;
   private final int jpegQuality;
   private final String formatTag;

   public ScaleTask(String sourcePath, ScaleJob job, ChatDatabase host) {
      this.sourcePath = sourcePath;
      this.job = job;
      this.host = host;
      this.maxFileSize = ((Long)PrivacyStore.getSetting(52)).longValue();
      this.maxDim = ((Integer)PrivacyStore.getSetting(53)).intValue();
      // The quality setting is clamped to 30..100, e.g. 120 becomes 100 and 10 becomes 30.
      this.jpegQuality = Math.min(100, Math.max(30, ((Integer)PrivacyStore.getSetting(54)).intValue()));
      this.formatTag = Defaults.outputFormat;
   }

   public final void start() {
      try {
         this.request = new Defaults(this);
         this.request.connect();
      } catch (Throwable e) {
         AppUtils.logEntry(4974141735336363856L, new Object[]{new StringBuffer().append(e.toString()).toString()});
         // This runs while state is still 0, so onFailure marks the job failed and shows the
         // error.
         this.onFailure((byte)0, e.getMessage());
      }

   }

   private MediaEntry2 getInfo() {
      if (this.sourcePath == null) {
         return null;
      } else {
         if (!this.infoLoaded) {
            this.infoLoaded = true;
            this.info = MediaCache2.readFile(AppUtils.toEscapedUrl(this.sourcePath));
         }

         return this.info;
      }
   }

   public final void onStatus(String status) {
      AppUtils.logEntry(-2321083629810597869L, new Object[]{new StringBuffer().append(status).toString()});
   }

   /**
    * Encodes the key and code as a Status packet and sends it with tag 59; any exception is
    * swallowed, so a notice can be lost silently.
    */
   public static void sendNotice(MessageKey key, int code) {
      Status status = new Status();
      status.key = key;
      status.code = code;

      try {
         byte[] packet = MessageCodec.statusToBytes(status);
         MainController.getInstance().sendPacket(packet, (byte)59);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Entry point of the pipeline. Inline message data is fetched straight to the target path;
    * otherwise a cached thumbnail may route the task directly to the 96x96 pass; any remaining
    * case starts the preview pass.
    */
   public final void process() {
      this.ended = true;
      if (this.abortIfCancelled()) {
         return;
      }

      MediaInfo media;
      if ((media = (MediaInfo)this.job.getMessage().mediaInfo) != null) {
         boolean inline;
         if (inline = this.job.getMessage().hasData()) {
            AppUtils.logEntry(-4699110132259106961L, new Object[0]);
         } else if (media.sizeLevel > 0) {
            int level = media.sizeLevel;
            if (this.job.getMessage().key.fromMe) {
               // Own messages use at most level 2, e.g. sizeLevel 4 is looked up as level 2.
               level = Math.min(level, 2);
            }

            String thumbPath = FileCache.resolveThumbPath(this.job.getMessage().key, level, true);
            MediaEntry2 thumb;
            if ((thumb = MediaCache2.readFile(thumbPath)) != null) {
               // A cached thumbnail larger than 96 in either side skips the preview pass and goes
               // straight to the 96x96 fit.
               if (thumb.width > 96 || thumb.height > 96) {
                  AppUtils.logEntry(7736211718742308824L, new Object[]{new StringBuffer().append(level).toString(), new StringBuffer().append(media.sizeLevel).toString(), new StringBuffer().append(thumb.width).toString(), new StringBuffer().append(thumb.height).toString()});
                  this.startRetry();
                  return;
               }

               AppUtils.logEntry(-2696487906761012901L, new Object[0]);
            } else {
               AppUtils.logEntry(-353003733043393158L, new Object[]{new StringBuffer().append(level).toString(), new StringBuffer().append(media.sizeLevel).toString(), new StringBuffer().append(thumbPath).toString()});
            }
         }

         if (inline) {
            // The inline path sends notice 2 before deciding how to get the file.
            sendNotice(this.job.getMessage().key, 2);
            if (!this.job.getState().needsDownload) {
               this.evaluateResult((String)null);
               return;
            }

            if (this.job.getState().resumable) {
               String tag = this.job.getMessage().previousTag;
               long version = this.job.getMessage().previousVersion;
               this.job.getState().targetPath = AppUtils.toEscapedUrl(this.job.getState().targetPath);
               boolean fetched = false;

               try {
                  FileMediaSource.fetchTo(this.job.getState().targetPath, null, this.job.getMessage());
                  // The fetch counts as successful only when previousVersion is unchanged
                  // afterwards.
                  if (version == this.job.getMessage().previousVersion) {
                     AppUtils.logEntry(4127872454514481582L, new Object[0]);
                     this.job.markReady(true);
                     fetched = true;
                  }
               } catch (IOException e) {
                  AppUtils.logEntry(-5417929566520642550L, new Object[]{new StringBuffer().append(e.getMessage()).toString()});
               }

               if (fetched) {
                  this.release();
                  return;
               }

               AppUtils.logEntry(1235824218407966916L, new Object[0]);
               // On failure the tag and version captured before the fetch are written back, then
               // the normal size check runs.
               this.job.getMessage().previousTag = tag;
               this.job.getMessage().previousVersion = version;
               this.evaluateResult((String)null);
               return;
            }

            String tag = this.job.getMessage().previousTag;
            long version = this.job.getMessage().previousVersion;
            this.job.getState().targetPath = AppUtils.toEscapedUrl(this.job.getState().targetPath);
            boolean fetched = false;

            try {
               FileMediaSource.fetchTo(this.job.getState().targetPath, null, this.job.getMessage());
               if (version == this.job.getMessage().previousVersion) {
                  this.job.markReady(true);
                  fetched = true;
               }
            } catch (IOException e) {
               AppUtils.logEntry(-5417929566520642550L, new Object[]{new StringBuffer().append(e.getMessage()).toString()});
            }

            if (!fetched) {
               AppUtils.logEntry(-7633010665542377904L, new Object[0]);
               this.job.getMessage().previousTag = tag;
               this.job.getMessage().previousVersion = version;
               this.evaluateResult((String)null);
               return;
            }

            this.release();
            return;
         }
      }

      // Reached when there is no mediaInfo, or the message has no inline data.
      this.startFirstPass();
   }

   /**
    * Every phase entry calls this first. When the job is cancelled it updates the queue, clears
    * the key and releases the task, and the caller must return at once.
    */
   private boolean abortIfCancelled() {
      if (this.job.isCancelled()) {
         AppUtils.logEntry(7851812875003107245L, new Object[0]);
         MainController.getInstance().jobQueue.update(this.job, true);
         MainController.getInstance().clearKey(this.job.getMessage().key);
         this.release();
         return true;
      } else {
         return false;
      }
   }

   public final void onFetched(byte code, String path) {
      // The preview has arrived. The 96x96 pass starts before the backup copy, so state is already
      // 2 when the copy finishes.
      if (this.state == 1) {
         if (this.abortIfCancelled()) {
            return;
         }

         path = AppUtils.toEscapedUrl(path);
         AppUtils.logEntry(1254284531606164954L, new Object[]{new StringBuffer().append(path).toString()});
         this.startRetry();
         if (MediaInfo.isEnabled()) {
            this.host.copyBackup(this.job.getMessage().key, path, FileCache.thumbPath(this.job.getMessage().key), new NoticeOneCallback(this));
         }

      } else if (this.state == 2) {
         if (this.abortIfCancelled()) {
            return;
         }

         path = AppUtils.toEscapedUrl(path);
         AppUtils.logEntry(-7160012925587986974L, new Object[]{new StringBuffer().append(path).toString()});
         this.evaluateResult(path);
         this.host.copyBackup(this.job.getMessage().key, path, FileCache.localThumbPath(this.job.getMessage().key), new NoticeTwoCallback(this));
      } else {
         // The scaled output is checked. If it is still too large, scaleFile has already issued
         // the next request, and state stays 3, so this branch runs again.
         if (this.state == 3) {
            if (this.retried) {
               LicenseStore.logMessage("sapi scaler", "exif rot dims bug");
            }

            if (this.abortIfCancelled()) {
               return;
            }

            String escaped = AppUtils.toEscapedUrl(path);
            if (!this.ensureScaled(escaped)) {
               this.result = this.scaleState.output;
               return;
            }

            sendNotice(this.job.getMessage().key, 3);
            this.job.getState().targetPath = escaped;
            this.job.markReady(false);
            this.release();
         }

      }
   }

   /**
    * Width and the default height come from the device class; when the source dimensions are
    * known, fitDimension recomputes the height within the maximum height.
    */
   private void startFirstPass() {
      boolean smallDevice = PlatformDetector.isC300OrX201Nokia302();
      int width = ScaleSizeUtil.getMaxWidthFor(smallDevice);
      int height = ScaleSizeUtil.getIconSize(smallDevice);
      MediaEntry2 entry;
      if ((entry = this.getInfo()) != null) {
         int maxHeight = ScaleSizeUtil.getMaxHeightFor(smallDevice);
         height = ScaleSizeUtil.fitDimension(entry.width, entry.height, width, maxHeight, height);
      }

      String format = Defaults.previewFormat;
      // state is set before the request, so the callback sees phase 1.
      this.state = 1;
      this.result = this.request.requestFit(this.sourcePath, width, height, format);
   }

   private void startRetry() {
      this.state = 2;
      this.result = this.request.requestFit(this.sourcePath, 96, 96, this.formatTag);
   }

   /**
    * Sends the original when it fits: both sides within maxDim, size within maxFileSize after
    * compressing, not progressive, and either a non-resumable download or orientation matching the
    * thumbnail. Every other case falls through to a full requestScale in state 3.
    */
   private void evaluateResult(String thumbPath) {
      String path = AppUtils.toEscapedUrl(this.sourcePath);
      MediaEntry2 entry;
      if ((entry = this.getInfo()) != null) {
         if (entry.width <= this.maxDim && entry.height <= this.maxDim) {
            // ensureScaled runs only when the recorded length exceeds the limit. A false result
            // means a compress request is pending, so the method waits in state 3.
            if (entry.fileLength > this.maxFileSize && !this.ensureScaled(path)) {
               AppUtils.logEntry(2514174979896779744L, new Object[]{new StringBuffer().append(entry.width).toString(), new StringBuffer().append(entry.height).toString(), new StringBuffer().append(this.maxDim).toString(), new StringBuffer().append(entry.fileLength).toString(), new StringBuffer().append(this.maxFileSize).toString(), new StringBuffer().append(path).toString()});
               this.state = 3;
               this.result = this.scaleState.output;
               return;
            }

            AppUtils.logEntry(3638041455010430849L, new Object[]{new StringBuffer().append(entry.width).toString(), new StringBuffer().append(entry.height).toString(), new StringBuffer().append(this.maxDim).toString(), new StringBuffer().append(entry.fileLength).toString(), new StringBuffer().append(this.maxFileSize).toString(), new StringBuffer().append(path).toString()});
            if (this.abortIfCancelled()) {
               return;
            }

            if (entry.progressive) {
               AppUtils.logEntry(1838926610627126849L, new Object[0]);
            } else if (this.job.getState().needsDownload && !this.job.getState().resumable || this.orientationMatches(thumbPath, entry.width, entry.height)) {
               if (entry.exifOffset != -1L) {
                  long start;
                  // start = exifOffset - 4 and end = exifOffset + exifLength, e.g. offset 20 and
                  // length 100 give ranges {0, 16, 120}.
                  long end = (start = entry.exifOffset - 4L) + 4L + entry.exifLength;
                  AppUtils.logEntry(-1432552544073909271L, new Object[]{new StringBuffer().append(start).toString(), new StringBuffer().append(end).toString()});
                  this.job.setByteRanges(new long[]{0L, start, end});
               }

               sendNotice(this.job.getMessage().key, 3);
               this.job.getState().targetPath = path;
               this.job.markReady(false);
               this.release();
               return;
            }
         } else {
            AppUtils.logEntry(4705923038003227903L, new Object[]{new StringBuffer().append(entry.width).toString(), new StringBuffer().append(entry.height).toString(), new StringBuffer().append(this.maxDim).toString()});
         }
      } else {
         AppUtils.logEntry(7830653585945336524L, new Object[]{new StringBuffer().append(path).toString()});
      }

      this.state = 3;
      this.result = this.request.requestScale(this.sourcePath, this.maxDim, this.maxDim, this.jpegQuality, this.formatTag);
   }

   /**
    * Seeds ScaleState once with the request, source path and limits. An IOException fails the job,
    * shows the error and releases the task; in that case false does not mean a request is pending.
    */
   private boolean ensureScaled(String path) {
      if (this.scaleState == null) {
         this.scaleState = new ScaleState();
         this.scaleState.request = this.request;
         this.scaleState.path = this.sourcePath;
         this.scaleState.maxSize = this.maxFileSize;
         this.scaleState.targetWidth = this.maxDim;
         this.scaleState.targetHeight = this.maxDim;
      }

      try {
         return scaleFile(this.scaleState, path);
      } catch (IOException e) {
         AppUtils.logEntry(1118934494287646934L, new Object[]{e});
         MainController.getInstance().jobQueue.update(this.job, true);
         MainController.getInstance().showError(this.job.getMessage().key, e.toString(), (MessageKey)null);
         this.release();
         return false;
      }
   }

   /**
    * Returns true only when the file at path is within maxSize. Otherwise it issues exactly one
    * request and returns false. The steps are: compress at quality 70, then 60, 50, 40 and 30,
    * then one fit at half the target size (e.g. 1600 gives 800x800), then an IOException.
    */
   private static boolean scaleFile(ScaleState scale, String path) throws IOException {
      FileConnection connection = null;
      boolean small = false;

      try {
         if (!(connection = AppUtils.openFileConnection(path, 1)).exists()) {
            throw new IOException("missing file");
         }

         long size = connection.fileSize();
         connection.close();
         AppUtils.closeConnection(connection);
         if (size > scale.maxSize) {
            // The size limit is passed in kilobytes, e.g. 1048576 bytes becomes 1024.
            long limitKb = scale.maxSize / 1024L;
            if (ScaleState.isHalved(scale)) {
               if (ScaleState.getQuality(scale) <= 30) {
                  if (ScaleState.isScaled(scale)) {
                     throw new IOException("file cannot be scaled");
                  }

                  int width = scale.targetWidth / 2;
                  int height = scale.targetHeight / 2;
                  AppUtils.logEntry(-4909935098929948603L, new Object[]{new StringBuffer().append(width).toString(), new StringBuffer().append(height).toString()});
                  ScaleState.markScaled(scale, true);
                  scale.output = scale.request.requestFit(scale.path, width, height, Defaults.outputFormat);
               } else {
                  int quality = Math.max(30, ScaleState.getQuality(scale) - 10);
                  AppUtils.logEntry(-3769703491203044116L, new Object[]{new StringBuffer().append(scale.maxSize).toString(), new StringBuffer().append(size).toString(), new StringBuffer().append(quality).toString()});
                  ScaleState.setQuality(scale, quality);
                  scale.output = scale.request.requestCompress(AppUtils.resolvePath(path), (int)limitKb, quality, Defaults.outputFormat);
               }
            } else {
               ScaleState.markHalved(scale, true);
               ScaleState.setQuality(scale, 70);
               scale.output = scale.request.requestCompress(AppUtils.resolvePath(path), (int)limitKb, 70, Defaults.outputFormat);
            }
         } else {
            small = true;
         }
      } finally {
         AppUtils.closeConnection(connection);
      }

      return small;
   }

   /**
    * Compares portrait-versus-landscape of the original with a reference image: inline message
    * bytes, or else the thumbnail file. A square original, a missing reference or any error yields
    * false, which makes the caller rescale.
    */
   private boolean orientationMatches(String thumbPath, int width, int height) {
      if (width == height) {
         AppUtils.logEntry(-338517049283387348L, new Object[0]);
         return false;
      } else {
         ByteArrayInputStream stream = null;

         try {
            MediaEntry2 entry;
            if (this.job.getMessage().hasData()) {
               byte[] data = this.job.getMessage().getBytes();
               entry = MediaCache2.readStream((InputStream)(stream = new ByteArrayInputStream(data)), data.length);
            } else {
               MediaInfo media = (MediaInfo)this.job.getMessage().mediaInfo;
               if (thumbPath == null) {
                  if (media == null || media.sizeLevel <= 0) {
                     AppUtils.logEntry(-1400530418694081683L, new Object[0]);
                     return false;
                  }

                  thumbPath = FileCache.resolveThumbPath(this.job.getMessage().key, media.sizeLevel, true);
               }

               entry = MediaCache2.readFile(thumbPath);
            }

            if (entry == null) {
               AppUtils.logEntry(3733673133714653254L, new Object[0]);
               return false;
            }

            // True when both images lie the same way, e.g. 1200x900 against 96x72; 1200x900
            // against 72x96 is logged and yields false.
            if ((width < height) == (entry.width < entry.height)) {
               return true;
            }

            AppUtils.logEntry(87374591833857492L, new Object[]{new StringBuffer().append(width).toString(), new StringBuffer().append(height).toString(), new StringBuffer().append(entry.width).toString(), new StringBuffer().append(entry.height).toString()});
         } catch (Throwable e) {
            AppUtils.logEntry(760527599762797047L, new Object[]{e});
            LicenseStore.logFailure(true, "scaler", e);
            return false;
         } finally {
            AppUtils.closeInput((InputStream)null);
            AppUtils.closeInput(stream);
            AppUtils.closeConnection((Connection)null);
         }

         return false;
      }
   }

   /**
    * Can be called more than once; only the first call cancels the request. The state becomes 10
    * so that later onFetched calls do nothing and onFailure shows no error.
    */
   private synchronized void release() {
      if (this.request != null) {
         this.request.cancel();
         this.request = null;
      }

      this.state = 10;
   }

   public final void onFailure(byte code, String message) {
      AppUtils.logEntry(5963498524463346362L, new Object[]{new StringBuffer().append(message).toString(), new StringBuffer().append(this.state).toString(), new StringBuffer().append(this.sourcePath).toString()});
      // A retryable error in the final phase gets one more scale attempt at a fixed 800x800.
      if (!AppUtils.stringsDiffer(message, Defaults.retryableError) && this.state == 3 && !this.retried) {
         this.retried = true;
         AppUtils.logEntry(1476646033437774793L, new Object[]{new StringBuffer().append(800).toString(), new StringBuffer().append(800).toString()});
         this.result = this.request.requestScale(this.sourcePath, 800, 800, this.jpegQuality, this.formatTag);
      } else {
         LicenseStore.logMessage("sapi scaler", message);
         String errorText;
         if (!AppUtils.stringsDiffer(message, "OutOfMemory")) {
            errorText = "OutOfMemory";
         } else {
            errorText = LangResources.getStringWithArg(17, message);
         }

         // The error is shown only while a phase is active; after release (state 10) the task is
         // just released again.
         if (this.state == 0 || this.state == 3 || this.state == 1 || this.state == 2) {
            MainController.getInstance().jobQueue.update(this.job, true);
            MainController.getInstance().showError(this.job.getMessage().key, errorText, (MessageKey)null);
         }

         this.release();
      }
   }

   /**
    * Lets the notice callbacks reach the job, whose field is private.
    */
   static ScaleJob getTask(ScaleTask task) {
      return task.job;
   }
}
