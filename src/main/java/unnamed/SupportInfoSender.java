/*
 * Sends a support request. It rejects a null or empty e-mail or message, builds the report, and
 * signs the body with a digest token. It can save the inputs to a file for later resending, then
 * starts an uploader that sends the foreground and background logs, each with its older copy. A
 * static sending flag lets only one request run at a time. The flag is set here and cleared only
 * in clearSendingFlag, which LogUploader calls on completion and the failure path here calls
 * directly.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public final class SupportInfoSender extends SupportInfoBuilder
{
  private static final String CS_FIELDS_PATH = AppConstants.privateDirectory + "cs_fields";

  private static boolean sending = false;

  public static synchronized void resendSavedLog()
  {
    if (sending) {
      return;
    }
    SavedLogSender logSender = new SavedLogSender("Support info send previously saved", 2);
    logSender.start();
  }

  public static synchronized void sendSupportInfo(String email, String message, int context, boolean saveFields)
  {
    // Returns before the flag is touched, so a rejected request never blocks later ones.
    if ((email == null) || (email.length() <= 0) || (message == null) || (message.length() <= 0))
    {
      return;
    }
    if (sending) {
      return;
    }
    // Set before any work, so a second caller, including the resend thread, returns early until
    // the upload finishes.
    sending = true;
    FileConnection savedFields = null;
    AppUtils.logDiskUsage(true);
    try
    {
      String tail = buildSupportInfo(context);
      // The user's message comes first, then a blank line, then the generated report.
      String merged = message + "\n\n";
      merged = merged + tail;

      // Request token: digest over the salt, the e-mail address and the full body
      Digest3 digest = new Digest3();
      digest.update(AppConstants.tokenSalt, 0, AppConstants.tokenSalt.length);

      byte[] emailBuf = email.getBytes("UTF-8");
      digest.update(emailBuf, 0, emailBuf.length);

      byte[] mergedBuf = merged.getBytes("UTF-8");
      digest.update(mergedBuf, 0, mergedBuf.length);

      String token = AppUtils.digestToString(digest);

      String fg = AppUtils.getWhatsAppDirectory() + "FG-WhatsAppLog.txt";
      String bg = AppUtils.getWhatsAppDirectory() + "BG-WhatsAppLog.txt";
      String fgOld = AppUtils.addOldSuffix(fg);
      String bgOld = AppUtils.addOldSuffix(bg);

      Vector fields = new Vector();
      Vector values = new Vector();

      fields.addElement("email");
      values.addElement(email);
      fields.addElement("body");
      values.addElement(merged);
      fields.addElement("subject");
      values.addElement(getSubject());
      fields.addElement("token");
      values.addElement(token);

      DataOutputStream output = null;
      try {
        // Opened even when saveFields is false, so that LogUploader can delete an earlier saved
        // request once this upload succeeds.
        savedFields = AppUtils.openFileConnection(CS_FIELDS_PATH, 3);

        if (saveFields) {
          if (savedFields.exists()) {
            savedFields.truncate(0L);
          } else {
            savedFields.create();
          }
          output = savedFields.openDataOutputStream();
          // Written as email, message, context, the same order in which SavedLogSender reads them
          // back.
          output.writeUTF(email);
          output.writeUTF(message);
          output.writeInt(context);
        }
      } catch (IOException e) {
        // On failure the connection is set to null, so the uploader gets no file to delete and the
        // send continues without saving.
        AppUtils.logEntry(-7429065203012439378L, new Object[] { e + "" });
        AppUtils.closeOutput(output);
        output = null;
        AppUtils.closeConnection(savedFields);
        savedFields = null;
      } finally {
        AppUtils.closeOutput(output);
      }

      long startTime = System.currentTimeMillis();
      LogUploader uploader = new LogUploader("https://www.support.example/s40/support/uploads.php", "bglog", "BG-WhatsAppLog.txt", "text/plain", new String[] { bgOld, bg }, fields, values, savedFields, startTime);

      String[] paths = { fgOld, fg };
      // The background pair goes up as bglog through the constructor and the foreground pair as
      // fglog through attach.
      uploader.attach(paths, 0L, -1L, "fglog", "FG-WhatsAppLog.txt", "text/plain");

      uploader.start();
    }
    catch (Throwable e)
    {
      // Any throwable before the upload starts closes the file and clears the flag here, because
      // the uploader's completion will not run to do it.
      AppUtils.closeConnection(savedFields);

      LicenseStore.reportException(false, "Support info form sender blew", e);
      clearSendingFlag(false);
    }
  }

  static String getSavedLogPath()
  {
    return CS_FIELDS_PATH;
  }

  /**
   * Called from LogUploader.onComplete and from the failure path above; it always returns false.
   */
  static boolean clearSendingFlag(boolean b)
  {
    sending = false;
    return false;
  }
}
