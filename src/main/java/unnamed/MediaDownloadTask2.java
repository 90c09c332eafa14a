/*
 * Downloads the media of one message over HTTP into local storage, then hands the stored file on,
 * either as a write task or, for encrypted media, to an image decryptor. execute drives the whole
 * path. For unencrypted media it first looks in a hash-keyed index for a stored file whose size
 * and digest match, and only on a miss checks cancellation and space and picks a URL. It resumes
 * from a partial file via a Range header, streams the body while updating a digest and sending
 * progress packets, and checks the digest against the server's filehash. When a failed or
 * cancelled run sets keepCopy, saveFileCopy keeps the output under partialDir so that a later
 * openExistingFile can resume from it. setPrimaryUrl or setFallbackUrl must run before the request
 * is built, and openExistingFile sets resumeOffset and resumable before the Range header and the
 * progress math read them.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStoreException;

final class MediaDownloadTask2 extends AbstractTransfer {
   /**
    * Starts as the value chosen with the URL, and is replaced from the response's filetype
    * parameter or content type before the output path is built.
    */
   private String fileExtension;
   private String downloadUrl;
   /**
    * Bytes already on disk in the partial file. They are added to the downloaded count for
    * progress and for the final progressBytes, and stay 0 when nothing is resumed.
    */
   private long resumeOffset;
   /**
    * True only when openExistingFile found a non-empty partial file and returned it open.
    */
   private boolean resumable;
   /**
    * When set, the hash index is skipped, the bare media URL is used and the finished file goes to
    * an ImageDecryptor instead of a DownloadTask.
    */
   private boolean encrypted;
   private final MediaDownloadManager manager;

   public MediaDownloadTask2(MediaDownloadManager manager, Message message, boolean cancellable, boolean encrypted) {
      super("download runner", message, cancellable);
      this.manager = manager;
      this.resumeOffset = 0L;
      this.encrypted = encrypted;
   }

   /**
    * Used for unencrypted downloads: adds a fixed query to the media URL and pairs it with the bin
    * extension.
    */
   private void setPrimaryUrl() {
      this.downloadUrl = (new StringBuffer()).append(super.request.mediaUrl).append("?x=2").toString();
      this.fileExtension = AppConstants.binExtension;
   }

   /**
    * Used for encrypted downloads. A null mediaUrl stays null here, and execute then fails with
    * code 10.
    */
   private void setFallbackUrl() {
      this.downloadUrl = super.request.mediaUrl;
      this.fileExtension = AppConstants.encExtension;
      (new StringBuffer("E2E_I: url to use is ")).append(this.downloadUrl).append(" ---- extentsion is ")
            .append(this.fileExtension);
      AppUtils.doNothing();
   }

   /**
    * Returns the partial file still open when it holds more than 0 bytes, and records its size as
    * the resume offset; the caller then owns and must close the connection. On an empty file or an
    * IOException the connection is closed, resumable is cleared and null is returned.
    */
   private FileConnection openExistingFile() {
      FileConnection connection = null;
      String path = this.getFilePath();
      try {
         long fileSize;
         if ((fileSize = (connection = AppUtils.openFileConnection(path, 3)).fileSize()) > 0L) {
            this.resumeOffset = fileSize;
            this.resumable = true;
            FileConnection result = connection;
            // Clearing the local keeps the finally block from closing the connection being
            // returned.
            connection = null;
            return result;
         }
      } catch (IOException e) {
         AppUtils.logEntry(-2315256342369820766L, new Object[]{(new StringBuffer()).append(path).toString(), e});
      } finally {
         AppUtils.closeConnection(connection);
      }
      this.resumable = false;
      return null;
   }

   /**
    * The partial file is named after the request hash inside partialDir; with no usable hash there
    * is no path, and nothing can be saved or resumed.
    */
   private String getFilePath() {
      String name = this.getFileName();
      if (name == null) {
         return null;
      }
      return (new StringBuffer()).append(MediaDownloadManager.partialDir).append(name).toString();
   }

   private String getFileName() {
      String hash = super.request.hash;
      if (hash != null && hash.length() != 0) {
         // Swaps '/' for 's' so the hash works as a single file name, for example "ab/cd" becomes
         // "abscd".
         return hash.replace('/', 's');
      }
      return null;
   }

   /**
    * Copies the output of a failed or cancelled download into partialDir under the hash-derived
    * name, so the next run can send a Range request from its size.
    */
   private void saveFileCopy(FileConnection source) {
      String path = this.getFilePath();
      if (path == null) {
         AppUtils.logEntry(6166280198507418368L, new Object[0]);
         return;
      }
      FileConnection target = null;
      InputStream input = null;
      OutputStream output = null;
      // Earlier partial files are cleared first, before any of the size checks below, so even a
      // copy that is then skipped leaves no older partial to resume from.
      AppUtils.deleteMatchingFiles(MediaDownloadManager.partialDir, "*");
      try {
         long fileSize = source.fileSize();
         // Files of 1024 bytes or less are not worth resuming and are dropped.
         if (fileSize <= 1024L) {
            AppUtils.logEntry(3509074503120976916L, new Object[]{(new StringBuffer()).append(fileSize).toString()});
            return;
         }
         // Files over 100 KB are kept only when at least 1 MB is free; for example, 200000 bytes
         // with 500000 free is skipped.
         if (fileSize > 102400L && this.manager.freeSpace < 1048576L) {
            AppUtils.logEntry(-1290554801983311871L, new Object[]{(new StringBuffer()).append(fileSize).toString(),
                  (new StringBuffer()).append(this.manager.freeSpace).toString()});
            return;
         }
         AppUtils.logEntry(-1511881105174090831L, new Object[]{(new StringBuffer()).append(path).toString()});
         // The directory connection is only used to create partialDir if it is missing, and is
         // closed before the file itself is opened for writing.
         target = AppUtils.openFileConnection(MediaDownloadManager.partialDir, 3);
         if (!target.exists()) {
            target.mkdir();
         }
         AppUtils.closeConnection(target);
         target = null;
         target = AppUtils.openFileForWrite(path);
         output = target.openOutputStream();
         input = source.openInputStream();
         byte[] buffer = new byte[4096];
         int read;
         while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
         }
         output.flush();
      } catch (Exception e) {
         AppUtils.logEntry(8115057420137463599L, new Object[]{(new StringBuffer()).append(e).toString()});
         // A copy that failed partway is deleted, so a later run does not resume from truncated
         // data.
         try {
            if (target != null) {
               target.delete();
            }
         } catch (Exception ignored) {
         }
      } finally {
         AppUtils.closeInput(input);
         AppUtils.closeOutput(output);
         AppUtils.closeConnection(target);
      }
   }

   /**
    * Every return and exception still reaches the finally block. That block decides the outcome
    * from succeeded, super.cancelled, keepCopy and errorCode, so these flags must be set before
    * leaving any branch.
    */
   public final void execute() {
      (new StringBuffer("E2E_I: downloading media. encrypted=")).append(this.encrypted);
      AppUtils.doNothing();
      FileConnection targetFile = null;
      FileConnection partialFile = null;
      HttpRequest httpRequest = null;
      InputStream input = null;
      OutputStream output = null;
      boolean succeeded = false;
      boolean keepCopy = false;
      String filePath = null;
      boolean fromCache = false;
      String errorText = "";
      byte errorCode = 0;
      long downloaded = 0L;
      // The index is opened only for unencrypted media and is closed at the very end of finally.
      CdbIndex3 hashCache = this.encrypted ? null : this.createHashCache();
      long startTime = System.currentTimeMillis();
      try {
         if (hashCache != null && super.request.hash != null) {
            // The first lookup uses the hash in the request and expects the size stored in
            // progressBytes.
            filePath = lookupCachedFile(hashCache, super.request.hash, super.request.progressBytes);
         }
         // On a cache hit nothing is fetched. targetFile stays null, so finally does not delete
         // anything and hands the cached path on with fromCache set.
         if (filePath != null) {
            succeeded = true;
            downloaded = super.request.progressBytes;
            fromCache = true;
            AppUtils.logEntry(-733116928057642054L, new Object[]{
                  (new StringBuffer()).append(AppUtils.maskNumberTail(super.request.hash)).toString(),
                  (new StringBuffer()).append(filePath).toString()});
            return;
         }
         MainController.getInstance().prepareSend();
         AppUtils.logEntry(-1231170173067892071L, new Object[]{
               (new StringBuffer()).append(super.request).toString(),
               (new StringBuffer()).append(AppUtils.maskLastSegment(super.request.mediaUrl)).toString(),
               (new StringBuffer()).append(super.request.mediaExtra).toString(),
               (new StringBuffer()).append(this.cancellable).toString()});
         if (this.cancellable) {
            AppUtils.logEntry(3331753542646989396L, new Object[]{
                  (new StringBuffer()).append(LicenseStore.getLoginMode()).toString(),
                  (new StringBuffer()).append(PrivacyStore.getInt(71)).toString(),
                  (new StringBuffer()).append(PrivacyStore.getInt(72)).toString()});
         }
         // Cancellable requests that are not allowed to auto-download are marked cancelled.
         // finally then only updates the status and reports the download as done.
         if (this.cancellable && !MediaDownloadManager.canAutoDownloadFor(this.manager, super.request)) {
            super.cancelled = true;
            AppUtils.logEntry(-6368227235952899685L,
                  new Object[]{(new StringBuffer()).append(super.request.mediaType).toString()});
            return;
         }
         // This only marks the task cancelled without returning. The super.cancelled check after
         // the response code is where such a task stops.
         if (this.cancellable && this.manager.wasSeen(super.request)) {
            super.cancelled = true;
            AppUtils.logEntry(8871712341618583565L, new Object[0]);
         }
         if (this.cancellable && (super.request.mediaType != 2 || super.request.mediaSubtype != 1)
               && !MediaDownloadManager.hasSpaceFor(this.manager, super.request.mediaType)) {
            super.cancelled = true;
            MainController.getInstance().notifyLowSpace(super.request.key.jid,
                  MediaDownloadManager.requiredSpaceFor(this.manager, super.request.mediaType),
                  super.request.mediaType);
            AppUtils.logEntry(-3713648801664111767L,
                  new Object[]{(new StringBuffer()).append(super.request.mediaType).toString()});
            return;
         }
         // The request is sent as a type 61 packet before the download starts; any failure to
         // encode or send it is ignored.
         try {
            byte[] messageBytes = MessageCodec.messageToBytes(super.request);
            MainController.getInstance().sendPacket(messageBytes, (byte) 61);
         } catch (Exception ignored) {
         }
         if (this.encrypted) {
            this.setFallbackUrl();
         } else {
            this.setPrimaryUrl();
         }
         httpRequest = new HttpRequest(this.downloadUrl, HttpRequest.METHOD_GET, 0);
         httpRequest.setRelayAddress(super.request.mediaExtra);
         httpRequest.setFallbackAddress("mms.example");
         // The returned connection is closed either after its bytes are copied below or in
         // finally.
         partialFile = this.openExistingFile();
         if (this.resumable) {
            AppUtils.logEntry(596600407759750844L, new Object[]{(new StringBuffer()).append(this.resumeOffset).toString()});
            // For example, a resumeOffset of 5000 gives "bytes=5000-", so the body holds only the
            // remaining bytes.
            httpRequest.setRequestProperty("Range",
                  (new StringBuffer("bytes=")).append(this.resumeOffset).append("-").toString());
         }
         if (this.downloadUrl == null || this.fileExtension == null) {
            throw new SyncException((byte) 10, "");
         }
         int responseCode = httpRequest.getResponseCode();
         if (this.cancellable && !MainController.getInstance().checkAccess(super.request)) {
            super.cancelled = true;
            AppUtils.logEntry(-2857382458775860176L, new Object[0]);
            return;
         }
         if (super.cancelled) {
            return;
         }
         if (responseCode != 200 && responseCode != 206) {
            AppUtils.logEntry(-4562629606735514689L, new Object[]{(new StringBuffer()).append(responseCode).toString()});
         }
         // Status codes map to error codes: 404 or 410 give 9, 415 gives 15, 500 and above give
         // 12, and any other code besides 200 and 206 gives 0 with the code as text. Code 9 also
         // triggers the wait-and-requeue step in finally.
         if (responseCode == 404 || responseCode == 410) {
            MainController controller = MainController.getInstance();
            controller.onMediaUnavailable(super.request);
            throw new SyncException((byte) 9, "");
         }
         if (responseCode == 415) {
            throw new SyncException((byte) 15, "");
         }
         if (responseCode >= 500) {
            throw new SyncException((byte) 12, "");
         }
         if (responseCode != 200 && responseCode != 206) {
            throw new SyncException((byte) 0, Integer.toString(responseCode));
         }
         // contentLength counts only the bytes in this response, not the resumed part. The
         // server's file hash comes from the filehash parameter of the content-encoding value.
         long contentLength = httpRequest.contentLength;
         String contentType = httpRequest.contentType;
         String contentEncoding = httpRequest.contentEncoding;
         String fileHash = AppUtils.getQueryParam("filehash", contentEncoding);
         // A second lookup uses the server's hash and length, so a file stored under another
         // request can still be reused.
         if (hashCache != null && fileHash != null
               && (filePath = lookupCachedFile(hashCache, fileHash, contentLength)) != null) {
            succeeded = true;
            downloaded = super.request.progressBytes;
            fromCache = true;
         }
         if (filePath == null) {
            // The filetype parameter wins; the content type is only used when that parameter is
            // absent.
            this.fileExtension = AppUtils.getQueryParam("filetype", contentEncoding);
            if (this.fileExtension == null) {
               this.fileExtension = MediaInfo.extensionFor(contentType);
            }
            filePath = MediaInfo.buildPath(super.request.mediaType, super.request.mediaSubtype, this.fileExtension);
            AppUtils.logEntry(3691869211756529726L, new Object[]{
                  (new StringBuffer()).append(filePath).toString(),
                  (new StringBuffer()).append(AppUtils.maskLastSegment(this.downloadUrl)).toString(),
                  (new StringBuffer()).append(AppUtils.maskNumberTail(super.request.hash)).toString(),
                  (new StringBuffer()).append(fileHash).toString(),
                  (new StringBuffer()).append(contentType).toString()});
            Digest3 digest = new Digest3();
            // Both the file and its stream are owned by this method and are closed in finally,
            // which also deletes the file unless the download succeeded.
            output = (targetFile = AppUtils.openFileForWrite(filePath)).openOutputStream();
            if (this.resumable) {
               // copy the previously downloaded part in front of the rest
               InputStream partialInput = null;
               // The resumed bytes are fed to the digest before the new ones, so the final digest
               // covers the whole file. The partial file is deleted whether or not the copy
               // succeeds, and a failed copy ends with code 10.
               try {
                  partialInput = partialFile.openInputStream();
                  byte[] buffer = new byte[4096];
                  int read;
                  while ((read = partialInput.read(buffer)) > 0) {
                     digest.update(buffer, 0, read);
                     output.write(buffer, 0, read);
                  }
                  output.flush();
               } catch (Exception e) {
                  AppUtils.logEntry(-5865772497762760826L, new Object[]{(new StringBuffer()).append(e.toString()).toString()});
                  throw new SyncException((byte) 10, "partial fail");
               } finally {
                  try {
                     partialFile.delete();
                  } catch (Exception ignored) {
                  }
                  AppUtils.closeInput(partialInput);
                  AppUtils.closeConnection(partialFile);
               }
            }
            if (super.cancelled) {
               return;
            }
            input = httpRequest.openInputStream();
            byte[] buffer = new byte[4096];
            int lastPercent = -1;
            Status status = new Status();
            status.key = super.request.key;
            long lastStatusTime = 0L;
            // The loop stops at contentLength or at the first failed or empty read. A cancel
            // inside it sets keepCopy, so finally saves what was written for a later resume.
            while (downloaded < contentLength) {
               if (super.cancelled) {
                  keepCopy = true;
                  return;
               }
               long remaining = contentLength - downloaded;
               // Reads never go past contentLength; for example, 1000 bytes remaining gives a
               // 1000-byte read.
               int chunk = remaining < 4096L ? (int) remaining : 4096;
               int read = -1;
               try {
                  // A read exception is logged and treated like end of stream, which leads to the
                  // short-download error below.
                  read = input.read(buffer, 0, chunk);
               } catch (Exception e) {
                  AppUtils.logEntry(2847280465127936910L, new Object[]{(new StringBuffer()).append(e.toString()).toString()});
               }
               if (read == -1) {
                  AppUtils.logEntry(3862362234352703655L, new Object[]{(new StringBuffer()).append(downloaded).toString(),
                        (new StringBuffer()).append(contentLength).toString()});
                  break;
               }
               if (super.cancelled) {
                  keepCopy = true;
                  return;
               }
               digest.update(buffer, 0, read);
               output.write(buffer, 0, read);
               downloaded += (long) read;
               // progress is reported in the range 3..94, at most every 500 ms
               int percent;
               long now;
               // For example, with resumeOffset 4000, contentLength 6000 and 3000 bytes
               // downloaded, the result is 3 + 7000*91/10000 = 66. A packet goes out only when the
               // value has risen by at least 2 and more than 500 ms have passed; with
               // lastStatusTime starting at 0, the first qualifying chunk always reports.
               if ((percent = (int) (3L + (downloaded + this.resumeOffset) * 91L / (contentLength + this.resumeOffset)))
                     > lastPercent + 1 && (now = System.currentTimeMillis()) - lastStatusTime > 500L) {
                  status.progress = percent;
                  try {
                     byte[] statusBytes = MessageCodec.statusToBytes(status);
                     MainController.getInstance().sendPacket(statusBytes, (byte) 55);
                  } catch (Exception ignored) {
                  }
                  lastPercent = percent;
                  lastStatusTime = now;
               }
            }
            output.flush();
            String digestString = AppUtils.digestToString(digest);
            AppUtils.logEntry(5793075717598855833L, new Object[]{
                  (new StringBuffer()).append(AppUtils.maskLastSegment(this.downloadUrl)).toString(),
                  (new StringBuffer()).append(AppUtils.maskNumberTail(digestString)).toString(),
                  (new StringBuffer()).append(downloaded).toString(),
                  (new StringBuffer()).append(filePath).toString()});
            // A short body keeps the partial copy and fails with code 11.
            if (downloaded < contentLength) {
               keepCopy = true;
               throw new SyncException((byte) 11, "");
            }
            if (fileHash != null) {
               // A digest mismatch also fails with code 11, but without keepCopy, so the bad file
               // is deleted rather than resumed. Only verified files are added to the index;
               // without a filehash the file is accepted unchecked.
               if (AppUtils.stringsDiffer(fileHash, digestString)) {
                  AppUtils.logEntry(918056488429987569L,
                        new Object[]{(new StringBuffer()).append(AppUtils.maskNumberTail(fileHash)).toString()});
                  throw new SyncException((byte) 11, "");
               }
               if (hashCache != null) {
                  hashCache.put(fileHash, filePath);
               }
            } else {
               AppUtils.logEntry(3473567871166730839L, new Object[0]);
            }
            succeeded = true;
         }
      } catch (SyncException e) {
         errorCode = e.code;
         errorText = e.getMessage();
         AppUtils.logEntry(-3305045222132679351L, new Object[]{
               (new StringBuffer()).append(AppUtils.maskLastSegment(super.request.mediaUrl)).toString(),
               (new StringBuffer()).append(errorCode).toString(),
               (new StringBuffer()).append(errorText).toString()});
      } catch (EOFException e) {
         // EOFException must be caught before IOException, which is its superclass. It gives code
         // 12 and keeps the copy.
         errorCode = 12;
         keepCopy = true;
         AppUtils.logEntry(-1733507444956617801L,
               new Object[]{(new StringBuffer()).append(AppUtils.maskLastSegment(super.request.mediaUrl)).toString()});
      } catch (RecordStoreException e) {
         // A record store failure leaves errorCode at 0 and keeps no copy.
         AppUtils.logEntry(-8268640453340806678L,
               new Object[]{(new StringBuffer()).append(AppUtils.maskLastSegment(super.request.mediaUrl)).toString()});
      } catch (IOException e) {
         AppUtils.logEntry(2896239743262461503L,
               new Object[]{(new StringBuffer()).append(AppUtils.maskLastSegment(super.request.mediaUrl)).toString(), e});
         // Other I/O errors keep the copy unless the storage is full or under 100000 bytes are
         // left where the target is; in that case code 1 is reported and nothing is kept.
         if (!(e instanceof OutOfSpaceException) && (targetFile == null || targetFile.availableSize() >= 100000L)) {
            keepCopy = true;
            errorText = e.toString();
         } else {
            errorCode = 1;
         }
      } finally {
         AppUtils.closeConnection(partialFile);
         AppUtils.closeOutput(output);
         AppUtils.closeInput(input);
         if (httpRequest != null) {
            httpRequest.close();
         }
         if (targetFile != null) {
            // A successful, uncancelled file is left in place. Any other file is optionally copied
            // for resume and then deleted.
            if (!succeeded || super.cancelled) {
               if (keepCopy) {
                  this.saveFileCopy(targetFile);
               }
               try {
                  targetFile.delete();
               } catch (Exception ignored) {
               }
            }
            AppUtils.closeConnection(targetFile);
         }
         MediaDownloadManager.onTaskFinished(this.manager, this);
         super.request.flags &= ~0x100;
         // Exactly one outcome runs: cancelled, succeeded or failed.
         if (super.cancelled) {
            MediaDownloadManager.getTransport(this.manager).updateStatus(super.request, false, null);
            MainController.getInstance().onDownloadDone(super.request, this.cancellable);
         } else if (succeeded) {
            // Stores the full file size, resumed bytes included, which the first cache lookup of a
            // later run expects.
            super.request.progressBytes = downloaded + this.resumeOffset;
            MediaInfo mediaInfo = (MediaInfo) super.request.mediaInfo;
            long size = -1L;
            if (mediaInfo != null) {
               size = mediaInfo.getSize(false);
            }
            ChatId item;
            // With a known size from the media info a ChatId is built. Otherwise the file is
            // wrapped with the chat entry of the sender's jid.
            if (size >= 0L) {
               item = new ChatId(filePath, super.request.mediaType, size);
            } else {
               AppUtils.logEntry(-6385581661101396068L, new Object[]{
                     (new StringBuffer()).append(super.request).toString(),
                     (new StringBuffer()).append(filePath).toString()});
               ChatEntry chat = MainController.getInstance().chatStore.getEntry(super.request.key.jid);
               item = new FallbackMediaSource(filePath, super.request.mediaType, chat);
            }
            if (!this.encrypted) {
               DownloadTask task = new DownloadTask(super.request, item, fromCache,
                     MediaDownloadManager.getTransport(this.manager), startTime);
               MediaDownloadManager.getTransport(this.manager).writeData(item, task);
            } else {
               (new ImageDecryptor(super.request, item, MediaDownloadManager.getTransport(this.manager), false,
                     startTime)).start();
            }
         } else {
            boolean requeued = false;
            // For code 9, a fresh mailbox on the manager waits up to 15 s for cancellable requests
            // and 2 s for others. If it is set to TRUE in that time, the message is fetched again
            // and queued, and no failure is reported.
            if (errorCode == 9) {
               MainController.getInstance().onMediaUnavailable(super.request);
               this.manager.listener = new Mailbox(Boolean.FALSE);
               if (this.cancellable) {
                  this.manager.listener.waitFor(Boolean.TRUE, 15000L);
               } else {
                  this.manager.listener.waitFor(Boolean.TRUE, 2000L);
               }
               if (this.manager.listener.getBoolean()) {
                  Message refreshed = MediaDownloadManager.getTransport(this.manager).getMessage(super.request.key, false);
                  AppUtils.logEntry(-7125735378706472075L, new Object[0]);
                  this.manager.enqueue(refreshed);
                  requeued = true;
               }
            }
            // Failures are reported only for requests that are not cancellable; cancellable ones
            // end silently.
            if (!requeued && !this.cancellable) {
               MediaDownloadManager.getTransport(this.manager).updateStatus(super.request, false, null);
               MainController.getInstance().reportFailure(super.request, errorCode, errorText, this.cancellable);
            }
         }
         if (hashCache != null) {
            hashCache.close();
         }
      }
   }

   /**
    * Returns the indexed path only when the file's size matches, the bytes read add up to
    * expectedSize and their digest equals the hash. Every other case, an IOException included,
    * returns null.
    */
   private static String lookupCachedFile(CdbIndex3 cache, String hash, long expectedSize) {
      MetricsManager.getInstance();
      String path = null;
      if (cache != null) {
         path = (String) cache.get(hash);
      }
      AppUtils.logEntryUnflushed(-7319485585952038663L, new Object[]{
            (new StringBuffer()).append(AppUtils.maskNumberTail(hash)).toString(),
            (new StringBuffer()).append(path).toString()});
      if (path != null) {
         FileConnection connection = null;
         InputStream stream = null;
         LimitedInputStream limitedStream = null;
         try {
            // The cheap size check runs first, so a file of the wrong length is never read and
            // hashed.
            if ((connection = AppUtils.openFileConnection(path, 1)).fileSize() != expectedSize) {
               return null;
            }
            stream = connection.openInputStream();
            limitedStream = new LimitedInputStream(stream);
            if (!connection.exists() || !connection.canRead()) {
               return null;
            }
            Digest3 digest = new Digest3();
            int total = 0;
            byte[] buffer = new byte[256];
            int read;
            // Reads in 256-byte blocks until read returns 0 or less, counting bytes so a file that
            // changed after the size check is rejected.
            do {
               if ((read = limitedStream.read(buffer, 0, 256)) > 0) {
                  digest.update(buffer, 0, read);
                  total += read;
               }
            } while (read > 0);
            AppUtils.logEntryUnflushed(-1666358146612283416L, new Object[]{
                  (new StringBuffer()).append(total).toString(),
                  (new StringBuffer()).append(expectedSize).toString()});
            if (total != expectedSize) {
               return null;
            }
            String digestString = AppUtils.digestToString(digest);
            if (AppUtils.stringsDiffer(hash, digestString)) {
               AppUtils.logEntryUnflushed(-7775513812986613439L, new Object[]{
                     (new StringBuffer()).append(AppUtils.maskNumberTail(digestString)).toString(),
                     (new StringBuffer()).append(AppUtils.maskNumberTail(hash)).toString()});
               return null;
            }
            AppUtils.logEntryUnflushed(5106070193373217196L, new Object[]{
                  (new StringBuffer()).append(AppUtils.maskNumberTail(digestString)).toString(),
                  (new StringBuffer()).append(AppUtils.maskNumberTail(hash)).toString()});
            return path;
         } catch (IOException e) {
            AppUtils.logEntry(-6440410159875251331L, new Object[]{(new StringBuffer()).append(e).toString()});
         } finally {
            AppUtils.closeInput(limitedStream);
            AppUtils.closeInput(stream);
            AppUtils.closeConnection(connection);
         }
      }
      return null;
   }

   /**
    * Opens the hash-to-path index through the manager's config; callers must close it, as execute
    * does in finally.
    */
   private synchronized CdbIndex3 createHashCache() {
      CacheOptions options = new CacheOptions();
      return MediaDownloadManager.getConfig(this.manager).openIndex("MMSDownloadHash", 3, options, options, null, 10240,
            3600000L, false, -1);
   }
}
