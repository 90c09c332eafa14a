package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Takes a photo with the camera: shows what the camera sees until the user
 * takes the photo, which is saved to a file and handed to the listener as a
 * chosen picture.
 */
public final class ContactPicker extends Screen {
    private final MenuCommand takeCommand = new MenuCommand(LangResources.getString(176), MenuCommand.PRIORITY_10, 0);
    private final MenuCommand backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);

    private final Screen parent;
    private final ShareListener listener;
    private Player player = null;
    private VideoControl video = null;

    public ContactPicker(Screen parent, ShareListener listener) {
        this.parent = parent;
        this.listener = listener;
        addItem(this.takeCommand);
        addItem(this.backCommand);
    }

    protected final void showNotify() {
        super.showNotify();

        try {
            startCamera();
        } catch (Throwable t) {
            AppUtils.logEntry(-6953081829346734127L, new Object[] { t.toString() });
            stopCamera();
            Dialogs.showAlert(LangResources.getString(92), -2, AlertType.ERROR, this.parent);
        }
    }

    protected final void hideNotify() {
        stopCamera();
        super.hideNotify();
    }

    private synchronized void startCamera() throws Exception {
        if (this.player != null) {
            return;
        }

        Displayable shown = Display.getDisplay(ContactListMidlet.getInstance()).getCurrent();

        try {
            this.player = Manager.createPlayer("capture://image");
        } catch (Exception e) {
            this.player = Manager.createPlayer("capture://video");
        }

        this.player.realize();
        this.video = (VideoControl) this.player.getControl("VideoControl");
        if (this.video == null || !(shown instanceof Canvas)) {
            throw new IllegalStateException("no camera view");
        }

        Canvas canvas = (Canvas) shown;
        this.video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
        this.video.setDisplayLocation(0, 0);
        this.video.setDisplaySize(canvas.getWidth(), canvas.getHeight());
        this.video.setVisible(true);
        this.player.start();
    }

    private synchronized void stopCamera() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
            this.video = null;
        }
    }

    public final boolean handleCommand(MenuCommand command, Widget source) {
        boolean handled = super.handleCommand(command, source);

        if (command == this.backCommand) {
            stopCamera();
            ChatSessionManager.getInstance().setScreen(this.parent);
        } else if (command == this.takeCommand) {
            takePhoto();
        } else {
            return handled;
        }

        return true;
    }

    // Saves the picture the camera shows and hands it to the listener
    private void takePhoto() {
        String name = "photo_" + System.currentTimeMillis() + ".jpg";
        String path = AppConstants.privateDirectory + name;
        byte[] photo;
        FileConnection fc = null;

        try {
            synchronized (this) {
                if (this.video == null) {
                    return;
                }
                photo = this.video.getSnapshot(null);
            }

            fc = AppUtils.openFileForWrite(path);
            OutputStream out = fc.openOutputStream();
            try {
                out.write(photo);
            } finally {
                AppUtils.closeOutput(out);
            }
        } catch (Throwable t) {
            AppUtils.logEntry(8261573092185730642L, new Object[] { t.toString() });
            Dialogs.showAlert(LangResources.getString(292), -2, AlertType.ERROR, this);
            return;
        } finally {
            AppUtils.closeConnection(fc);
        }

        stopCamera();
        this.listener.onSelected((byte) 1, name, "image/jpeg", path, photo.length);
    }
}
