/*
 * A worker thread copies one input stream to one output stream in 4 KB chunks until a read returns
 * 0 or end of stream, then logs the final read result. Any error is logged and ends the thread.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

final class StreamPump extends SafeThread {

    private final InputStream in;
    private final OutputStream out;
    private final SocketRelay owner;

    StreamPump(SocketRelay owner, InputStream in, OutputStream out) {
        super("LS recv");
        this.owner = owner;
        this.in = in;
        this.out = out;
    }

    public final void execute() {
        try {
            byte buf[] = new byte[4096];
            int i;
            // Neither stream is closed here; SocketRelay.close closes the streams it passed in.
            while((i = in.read(buf)) > 0) 
                out.write(buf, 0, i);
            AppUtils.logEntry(4797984727465013348L, new Object[] {
                (new StringBuffer()).append(this).toString(), (new StringBuffer()).append(i).toString()
            });
        } catch (Throwable errtxt) {
            AppUtils.logEntry(2700403152892187342L, new Object[] {
                (new StringBuffer()).append(this).toString(), errtxt
            });
        }
    }
}
