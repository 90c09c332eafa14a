/*
 * Callback that, once run, reports a failed download to the controller under the source session's
 * message key, passing the stored error text and cause.
 */
package unnamed;

final class ErrorNotifier implements DoneCallback {
   private final MainController dispatcher;
   private final String message;
   private final Throwable cause;
   private final FileMediaSource source;

   ErrorNotifier(FileMediaSource source, MainController dispatcher, String message, Throwable cause) {
      this.source = source;
      this.dispatcher = dispatcher;
      this.message = message;
      this.cause = cause;
   }

   public final void onComplete() {
      this.dispatcher.onDownloadFailed(FileMediaSource.getSession(this.source).getMessage().key, this.message, this.cause);
   }
}
