/*
 * Client contract: a name plus callbacks for decoded events, progress, info and cancellation.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;

interface LocalService {
    String getName();
    void onEvent(String eventName, DataDecoder data) throws IOException;
    void onProgress(int pct);
    void onInfo(String msg);
    void onCancel();
}
