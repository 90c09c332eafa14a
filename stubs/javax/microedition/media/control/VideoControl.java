/* Stand-in for JSR-135's javax.microedition.media.control.VideoControl, which MicroEmulator's MIDP 2.0 audio subset lacks and no registry serves (microemu-jsr-135 is not published): only the members this project calls. MicroEmulator makes no camera (capture) player, so nothing implements it there. */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/** Shows the video of a player, here the picture of the camera, and takes snapshots of it. */
public interface VideoControl extends Control {

    /** The video is drawn straight onto the Canvas given to initDisplayMode. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    /** The picture shown now, encoded as imageType (null: the default, JPEG on phones). */
    byte[] getSnapshot(String imageType) throws MediaException;
}
