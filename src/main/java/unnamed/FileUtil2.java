/*
 * Moves or copies one file into destDir under fileName, either by renaming it in place or by
 * streaming its bytes. The destination is opened first, and a flag decides in the finally block
 * whether that destination is deleted as cleanup. Every error is rethrown unchanged through
 * sneakyThrow.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

public final class FileUtil2 {

    public static void moveFile(String src, String destDir, String fileName, boolean del) {
        try {
            FileConnection srcFc = null;
            InputStream in = null;
            FileConnection destFc = null;
            OutputStream os = null;
            boolean deleteDestination = true;
            try {
                destFc = AppUtils.openFileForWrite(new StringBuffer().append(destDir).append(fileName).toString());
                // A source path that begins with destDir is renamed rather than copied, after the
                // freshly opened destination is deleted; in this branch the del argument has no
                // effect and the source name is always gone.
                if (src.startsWith(destDir)) {
                    // The flag is cleared before destFc is pointed at the source, so a failing
                    // rename cannot make the finally block delete the source file.
                    deleteDestination = false;
                    destFc.delete();
                    AppUtils.closeConnection(destFc);
                    destFc = AppUtils.openFileConnection(src, 3);
                    destFc.rename(fileName);
                } else {
                    srcFc = AppUtils.openFileConnection(src, del ? 3 : 1);
                    in = srcFc.openInputStream();
                    os = destFc.openOutputStream(0);
                    byte[] buf = new byte[1024 * 4];
                    int total = 0;
                    while ((total = in.read(buf)) > 0) {
                        os.write(buf, 0, total);
                    }
                    os.flush();
                    // Only a fully flushed copy clears the flag, so any earlier failure deletes
                    // the partial destination; the source is deleted only after this point.
                    deleteDestination = false;
                    if (del) {
                        srcFc.delete();
                    }
                }
            } finally {
                if (deleteDestination && destFc != null) {
                    try {
                        destFc.delete();
                    } catch (Throwable e) {
                        AppUtils.logEntry(2013315650073574254L, new Object[]{new StringBuffer().append(destDir).append(fileName).toString(), e});
                    }
                }
                AppUtils.closeInput(in);
                AppUtils.closeConnection(srcFc);
                AppUtils.closeOutput(os);
                AppUtils.closeConnection(destFc);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
