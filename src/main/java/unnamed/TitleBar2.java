package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The view of a video on its preview screen: shows the clip's name and owns
 * the player that plays the clip.
 */
public final class TitleBar2 extends Widget {

    private final String url;
    private final String name;
    private final boolean loop;
    private Player player;

    /**
     * @param flags event flags of the widget
     * @param url   the clip
     * @param loop  true to play the clip over and over
     */
    public TitleBar2(long flags, String url, boolean loop) {
        super(flags);
        this.url = url;
        this.name = url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
        this.loop = loop;
    }

    /** Makes and realizes the player of the clip; an earlier one is released. */
    public final Player createPlayer() throws IOException, MediaException {
        releasePlayer();
        Player created = Manager.createPlayer(this.url);
        if (created == null) {
            throw new MediaException(this.url);
        }
        if (this.loop) {
            created.setLoopCount(-1);
        }
        created.realize();
        synchronized (this) {
            this.player = created;
        }
        return created;
    }

    /** Closes the player, if there is one. */
    public final void releasePlayer() {
        Player old;
        synchronized (this) {
            old = this.player;
            this.player = null;
        }
        if (old != null) {
            old.close();
        }
    }

    public final void layoutContent(int maxWidth, int maxHeight) {
        setSize(maxWidth, Math.min(maxHeight, TextUtils2.plainFont.getHeight() * 2));
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        Font font = TextUtils2.plainFont;
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(this.name, x + getWidth() / 2, y + (getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
