package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The title at the top of a list screen: one line of bold text on a band across the screen.
 */
public final class TitleBar extends Widget {
	private TextBlock title;

	public TitleBar(String title) {
		super(4L);
		this.title = new TextBlock(title);
	}

	public final void setTitle(String title) {
		this.title = new TextBlock(title);
	}

	public final void layoutContent(int maxWidth, int maxHeight) {
		setSize(maxWidth, Math.min(TextUtils2.boldFont.getHeight() + 16, maxHeight));
	}

	public final void paint(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x2E2E2E);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.setFont(TextUtils2.boldFont);
		int align = TextUtils2.startsWithRtl(title.text) ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT;
		int textX = (align & Graphics.RIGHT) != 0 ? x + getWidth() - 10 : x + 10;
		TextUtils2.drawLabel(g, title, textX, y + 8, getWidth() - 20, align);
	}
}
