/* Stand-in for JSR-135's javax.microedition.media.control.RecordControl, which MicroEmulator's MIDP 2.0 audio subset lacks and no registry serves (microemu-jsr-135 is not published); MicroEmulator makes no capture player, so nothing implements it there. */
package javax.microedition.media.control;

import java.io.OutputStream;

import javax.microedition.media.Control;

/** Records what a capture player takes in. */
public interface RecordControl extends Control {

    /** Sets where the recording is written. */
    void setRecordStream(OutputStream stream);

    /** Starts recording; the player must be started too. */
    void startRecord();

    /** Pauses recording. */
    void stopRecord();

    /** Ends the recording and writes out what is left. */
    void commit() throws java.io.IOException;
}
