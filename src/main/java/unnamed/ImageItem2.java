package unnamed;

import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a picture from a file, scaled down to fit the screen. The file is
 * read on a thread of its own; the listener is told when it is shown or
 * could not be read.
 */
public final class ImageItem2 extends Widget implements Runnable {

    /** Why the last picture could not be loaded; null if it was. */
    public String errorText;

    private final CommandListener3 listener;
    private javax.microedition.lcdui.Image source;
    private javax.microedition.lcdui.Image scaled;
    private String pendingPath;
    private int scaledForWidth = -1;
    private int scaledForHeight = -1;

    public ImageItem2(String path, CommandListener3 listener) {
        super(0L);
        this.listener = listener;
        if (path != null) {
            loadImage(path);
        }
    }

    /** Reads the picture at path and shows it. */
    public final void loadImage(String path) {
        synchronized (this) {
            this.pendingPath = path;
        }
        new Thread(this).start();
    }

    /** Reads the picture at path again, as it changed, and shows the new one. */
    public final void reloadImage(String path) {
        synchronized (this) {
            this.source = null;
            this.scaled = null;
        }
        loadImage(path);
    }

    public final void run() {
        String path;
        synchronized (this) {
            path = this.pendingPath;
            this.pendingPath = null;
        }
        if (path == null) {
            return;
        }
        FileConnection file = null;
        InputStream in = null;
        boolean success = false;
        try {
            file = AppUtils.openFileConnection(path, 1);
            in = file.openInputStream();
            javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(in);
            synchronized (this) {
                this.source = image;
                this.scaled = null;
                this.errorText = null;
            }
            success = true;
        } catch (OutOfMemoryError e) {
            this.errorText = LangResources.getString(353);
        } catch (Exception e) {
            AppUtils.logEntry(-2871730981646437201L, new Object[]{new StringBuffer().append(path).toString(), e});
            this.errorText = LangResources.getString(335);
        } finally {
            AppUtils.closeInput(in);
            AppUtils.closeConnection(file);
        }
        revalidate();
        this.listener.finish(success);
    }

    public final void layoutContent(int maxWidth, int maxHeight) {
        javax.microedition.lcdui.Image image = getScaled(maxWidth, maxHeight);
        if (image == null) {
            setSize(maxWidth, 0);
        } else {
            setSize(maxWidth, image.getHeight());
        }
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        javax.microedition.lcdui.Image image;
        synchronized (this) {
            image = this.scaled;
        }
        if (image != null) {
            g.drawImage(image, x + getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The picture scaled to fit the box, keeping its shape; never enlarged. */
    private synchronized javax.microedition.lcdui.Image getScaled(int maxWidth, int maxHeight) {
        if (this.source == null) {
            return null;
        }
        if (this.scaled != null && this.scaledForWidth == maxWidth && this.scaledForHeight == maxHeight) {
            return this.scaled;
        }
        int w = this.source.getWidth();
        int h = this.source.getHeight();
        if (w <= maxWidth && h <= maxHeight) {
            this.scaled = this.source;
        } else {
            int targetW = maxWidth;
            int targetH = h * maxWidth / w;
            if (targetH > maxHeight) {
                targetH = maxHeight;
                targetW = w * maxHeight / h;
            }
            targetW = Math.max(1, targetW);
            targetH = Math.max(1, targetH);
            int[] row = new int[w];
            int[] out = new int[targetW * targetH];
            for (int ty = 0; ty < targetH; ty++) {
                this.source.getRGB(row, 0, w, 0, ty * h / targetH, w, 1);
                for (int tx = 0; tx < targetW; tx++) {
                    out[ty * targetW + tx] = row[tx * w / targetW];
                }
            }
            this.scaled = javax.microedition.lcdui.Image.createRGBImage(out, targetW, targetH, false);
        }
        this.scaledForWidth = maxWidth;
        this.scaledForHeight = maxHeight;
        return this.scaled;
    }
}
