package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A piece of label text with its measured width and the rendered image that
 * TextUtils2 keeps for drawing it again.
 */
public final class TextBlock {
	public final String text;

	// width given by the creator; it holds for any font
	private final int fixedWidth;
	private Font measuredFont;
	private int measuredWidth;
	private LabelCache cache;

	public TextBlock(String text) {
		this(text, -1);
	}

	public TextBlock(String text, int width) {
		this.text = text;
		this.fixedWidth = width;
	}

	/**
	 * Returns the width of the text in the given font.
	 */
	public final int getWidth(Font font) {
		if (fixedWidth >= 0) {
			return fixedWidth;
		}
		if (text == null) {
			return 0;
		}
		if (font != measuredFont) {
			measuredWidth = font.stringWidth(TextUtils2.stripBullet(text));
			measuredFont = font;
		}
		return measuredWidth;
	}

	/**
	 * Drops the rendered image so its memory can be reclaimed.
	 */
	public final void invalidate() {
		cache = null;
	}

	static LabelCache getCache(TextBlock block) {
		return block.cache;
	}

	static LabelCache setCache(TextBlock block, LabelCache cache) {
		block.cache = cache;
		return cache;
	}
}
