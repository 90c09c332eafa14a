/*
 * Copies the previewed picture's local file to a new path from MediaInfo with the jpg extension,
 * working on its own thread. It then shows a success or failure alert over the screen. A failed
 * copy deletes the partly written target, and all streams and connections are closed in either
 * case.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;

final class SaveImageTask extends SafeThread {

    private final ImagePreviewScreen owner;

    SaveImageTask(ImagePreviewScreen owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final void execute() {
        FileConnection localFc = null;
        FileConnection destFc = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            String targetPath = MediaInfo.newFilePath((byte) 1, AppConstants.jpgExtension);
            localFc = AppUtils.openFileConnection(ImagePreviewScreen.getLocalPath(this.owner), 1);
            destFc = AppUtils.openFileForWrite(targetPath);
            input = localFc.openInputStream();
            output = destFc.openOutputStream();
            long totalSize = localFc.fileSize();
            long written = 0L;
            // Copies 1024 bytes at a time and flushes after each chunk.
            byte[] buffer = new byte[1024];
            int n;
            while ((n = input.read(buffer)) != -1) {
                written += n;
                output.write(buffer, 0, n);
                output.flush();
                // Stops once the reported file size is reached. Example: a 2500-byte file takes
                // three reads of 1024, 1024 and 452 bytes.
                if (written >= totalSize) break;
            }
            Dialogs.showAlert(LangResources.getString(510), 0, null, this.owner);
        } catch (Exception e) {
            AppUtils.logEntry(-651337976301291531L, new Object[]{new StringBuffer().append(AppUtils.maskJid(ImagePreviewScreen.getSourceUrl(this.owner))).toString(), e});
            Dialogs.showAlert(LangResources.getString(292), -2, AlertType.ERROR, this.owner);
            // destFc is set only if the target was opened, so there may be a partial file to
            // delete; errors while deleting are ignored.
            if (destFc != null) {
                try {
                    destFc.delete();
                } catch (Exception ex) {}
            }
        } finally {
            AppUtils.closeInput(input);
            AppUtils.closeOutput(output);
            AppUtils.closeConnection(localFc);
            AppUtils.closeConnection(destFc);
        }
    }
}
