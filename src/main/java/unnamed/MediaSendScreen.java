package unnamed;

import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the square that will be cut out of a chosen photo to make a
 * picture (the largest one in the middle of the photo); on save the photo
 * and the square go to the callback as a Contact2.
 */
public final class MediaSendScreen extends Screen {
    private static final int PREVIEW_SIZE = 192;

    private final MenuCommand saveCommand = new MenuCommand(LangResources.getString(601), MenuCommand.PRIORITY_10, 0);
    private final MenuCommand backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);

    private final Screen parent;
    private final MediaResultCallback callback;
    private final String url;

    // the square, in pixels of the photo
    private int offsetX;
    private int offsetY;
    private int side;

    public MediaSendScreen(Screen parent, MediaResultCallback callback, String url) {
        this.parent = parent;
        this.callback = callback;
        this.url = url;

        Container form = new Container(26L, true);
        addComponent(form);
        form.add(new SectionHeader(LangResources.getString(33)));

        Image preview = loadSquare();
        if (preview != null) {
            ImageItem item = new ImageItem(preview);
            item.setMargins(0, 12, 0, 12);
            item.setAnchor(Graphics.HCENTER);
            form.add(item);
            addItem(this.saveCommand);
        } else {
            form.add(new LinkTextItem(LangResources.getString(335), TextUtils2.plainFont, 0x505350));
        }
        addItem(this.backCommand);
    }

    // Finds the square and returns it scaled for showing; null if the photo cannot be read
    private Image loadSquare() {
        FileConnection fc = null;
        InputStream in = null;

        try {
            fc = AppUtils.openFileConnection(this.url, 1);
            in = fc.openInputStream();
            Image photo = Image.createImage(in);

            int width = photo.getWidth();
            int height = photo.getHeight();
            this.side = Math.min(width, height);
            this.offsetX = (width - this.side) / 2;
            this.offsetY = (height - this.side) / 2;

            Image square = Image.createImage(photo, this.offsetX, this.offsetY, this.side, this.side, 0);
            return ImageUtil.scaleImageAspect(square, PREVIEW_SIZE, PREVIEW_SIZE, true);
        } catch (Throwable t) {
            AppUtils.logEntry(4102955838113476510L, new Object[] { String.valueOf(this.url), t.toString() });
            return null;
        } finally {
            AppUtils.closeInput(in);
            AppUtils.closeConnection(fc);
        }
    }

    public final boolean handleCommand(MenuCommand command, Widget source) {
        boolean handled = super.handleCommand(command, source);

        if (command == this.backCommand) {
            ChatSessionManager.getInstance().setScreen(this.parent);
        } else if (command == this.saveCommand) {
            Contact2 photo = new Contact2();
            photo.label = AppUtils.getFileName(this.url);
            photo.localPath = this.url;
            photo.mediaPath = this.url; // the chosen photo, as MessageCodec.contactToBytes carries it to the background
            photo.isLocal = true;
            photo.offsetX = this.offsetX;
            photo.offsetY = this.offsetY;
            photo.targetWidth = this.side;
            photo.targetHeight = this.side;

            ChatSessionManager.getInstance().setScreen(this.parent);
            this.callback.onResult(photo);
        } else {
            return handled;
        }

        return true;
    }
}
