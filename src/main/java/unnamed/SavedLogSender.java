/*
 * Background thread that resends a support request saved earlier. It reads the e-mail, message and
 * context back from the saved-fields file, in the order the sender wrote them, and hands them to
 * sendSupportInfo without saving again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

final class SavedLogSender extends SafeThread
{
  SavedLogSender(String name, int priority)
  {
    super(name, 2);
  }

  public final void execute()
  {
    FileConnection savedFields = null;
    DataInputStream input = null;
    try {
      savedFields = AppUtils.openFileConnection(SupportInfoSender.getSavedLogPath(), 1);

      // A missing or empty file means nothing is pending; the finally block still closes the
      // connection.
      if ((!savedFields.exists()) || (savedFields.fileSize() <= 0L))
        return;
      input = savedFields.openDataInputStream();

      String email = input.readUTF();
      String message = input.readUTF();
      int context = input.readInt();
      AppUtils.logEntry(-1753469783566577961L, new Object[0]);
      SupportInfoSender.sendSupportInfo(email, message, context, false);
    } catch (IOException e) {
      AppUtils.logEntry(-3556942667081775934L, new Object[] { e + "" });
    } finally {
      AppUtils.closeInput(input);
      AppUtils.closeConnection(savedFields);
    }
  }
}
