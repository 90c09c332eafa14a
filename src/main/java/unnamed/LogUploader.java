/*
 * Support-log uploader that acts once the transfer ends. On success it deletes the saved form file
 * if one exists, and it always sends the controller a one-byte packet of type 21. It then logs the
 * elapsed time and the response code. The response code is captured in parseResponse and read in
 * onComplete; if parseResponse never ran, the field stays 0.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

final class LogUploader extends Uploader
{
  private final FileConnection connection;
  private final long startTime;
  private int responseCode;

  LogUploader(String url, String field, String fileName, String mimeType, String[] paths, Vector fieldNames, Vector fieldValues, FileConnection formConnection, long requestTime)
  {
    super(url, field, fileName, mimeType, paths, fieldNames, fieldValues);

    connection = formConnection;
    startTime = requestTime;
  }

  public final void parseResponse(InputStream input, int responseCode)
  {
    super.parseResponse(input, responseCode);

    this.responseCode = responseCode;
  }

  public final void onComplete(boolean success, String response, Throwable exception)
  {
    try {
      super.onComplete(success, response, exception);

      if (success) {
        if ((connection != null) && (connection.exists())) {
          connection.delete();
        }
        MainController controller = MainController.getInstance();
        // The byte is 1 only for a 200 response, so a transfer that finished with any other code
        // still reports 0.
        controller.sendPacket(new byte[] { this.responseCode == 200 ? (byte)1 : 0 }, (byte)21);
      }
      else {
        MainController controller = MainController.getInstance();
        controller.sendPacket(new byte[] { 0 }, (byte)21);
      }

      AppUtils.logEntry(-8459892609948368936L, new Object[] { System.currentTimeMillis() - startTime + "", responseCode + "" });
    }
    catch (IOException ioe) {
      AppUtils.logEntry(3830853941540745614L, new Object[] { ioe + "" });
    } finally {
      AppUtils.closeConnection(connection);
      SupportInfoSender.clearSendingFlag(false);
    }
  }
}
