/*
 * Callbacks through which ApnClient reports access point lists, errors, progress and completion.
 */
package unnamed;

import java.util.Vector;

public interface ApnListener {
    void onAccessPoints(Vector aps);
    void onError(String msg);
    void onProgress(int pct);
    void onDone();
}
