package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A title bar with a second, smaller line under the title.
 */
public final class SubtitledTitleBar extends Widget {
	private final TextBlock title;
	private final TextBlock subtitle;

	public SubtitledTitleBar(String title, String subtitle) {
		super(4L);
		this.title = new TextBlock(title);
		this.subtitle = new TextBlock(subtitle);
	}

	public final void layoutContent(int maxWidth, int maxHeight) {
		int height = TextUtils2.boldFont.getHeight() + 2 + TextUtils2.smallPlainFont.getHeight() + 16;
		setSize(maxWidth, Math.min(height, maxHeight));
	}

	public final void paint(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x2E2E2E);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.setFont(TextUtils2.boldFont);
		int align = TextUtils2.startsWithRtl(title.text) ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT;
		int textX = (align & Graphics.RIGHT) != 0 ? x + getWidth() - 10 : x + 10;
		TextUtils2.drawLabel(g, title, textX, y + 8, getWidth() - 20, align);
		g.setColor(0xBDBDBD);
		g.setFont(TextUtils2.smallPlainFont);
		TextUtils2.drawLabel(g, subtitle, textX, y + 8 + TextUtils2.boldFont.getHeight() + 2, getWidth() - 20, align);
	}
}
