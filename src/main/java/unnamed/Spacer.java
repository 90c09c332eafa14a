package unnamed;

import javax.microedition.lcdui.Graphics;

/** An empty widget: only its margins take room. */
public final class Spacer extends Widget {

    public Spacer() {
        super(0L);
    }

    public final void layoutContent(int maxWidth, int maxHeight) {
        setSize(0, 0);
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
    }
}
