/*
 * Drop-down style button: a single-line, ellipsized label over an input-field background, with a
 * 37-pixel strip on the right holding a 32-pixel button image and a down-arrow icon centred on it.
 * Focus switches both backgrounds to their selected images. In right-to-left languages the field
 * shifts right by 37 pixels and the icon moves to the left side.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * TextButton widget.
 */
public final class TextButton
		extends ScrollPane {
	private static ImageSprite buttonDownImage = new ImageSprite("/565-button-down.png");

	/* Components */

	private final LinkTextItem label;

	private String[] items;
	private int selectedIndex;

	/* Constructors */

	public TextButton() {
		this(new String[0]);
	}

	private TextButton(String[] items) {
		super(0L);
		label = new LinkTextItem(null, TextUtils2.plainFont, 0x313131, 12);
		this.items = items;
		selectedIndex = -1;
		label.setAnchor(Graphics.LEFT | Graphics.VCENTER);
		label.setEllipsis(true);
		label.setMaxLines(1);
		appendChild(label);
	}

	/* Accessors */

	public final void setText(String txt) {
		label.setText(txt);
	}

	/** Width the button needs for its text, without the drop-down icon. */
	public final int getPreferredWidth() {
		String txt = label.getText();
		// Text width plus 15 pixels, so a 60-pixel string gives 75 and no text gives 15.
		return (txt != null ? TextUtils2.plainFont.stringWidth(txt) : 0) + 15;
	}

	/* Widget implementation */

	public final void layoutContent2(int maxWidth, int maxHeight) {
		int h = Math.min(36, maxHeight);

		// Leaves 52 pixels, the 37-pixel icon strip plus 15 of padding: a 200-pixel button gives a
		// 148-pixel label, placed at x 10.
		label.layoutContent(maxWidth + (-37) - 15, h);
		label.setLocation(10, 0);
		setVirtualSize(maxWidth, h);

		setSize(maxWidth, h);
	}

	public final void paint(Graphics g, int contentX, int contentY, int contentW, int contentH) {
		int w = getWidth();
		int h = getHeight();
		int x = contentX;

		if (DeviceInfo2.isRtlLanguage()) {
			x += 37;
		}
		final boolean focused = hasFocus();
		ImageSprite background = focused
				? ImageAssets.inputFieldSelectedImage
				: ImageAssets.inputFieldImage;
		background.draw(g, x, contentY, w + (-37), h);

		super.paint(g, x, contentY, contentW, contentH);

		ImageSprite icon = focused
				? ImageAssets.buttonSelectedImage
				: ImageAssets.buttonImage;
		int iconX = contentX;

		// The icon starts 32 pixels before the right edge, so w 200 puts it at contentX + 168; in
		// right-to-left mode it sits at x 15 whatever contentX is.
		iconX += w + (-37);
		iconX += 5;
		if (DeviceInfo2.isRtlLanguage()) {
			iconX = 15;
		}
		icon.drawAligned(g, iconX, contentY + h / 2, 32, 32, 0,
				Graphics.LEFT | Graphics.VCENTER);
		buttonDownImage.drawAligned(g, iconX + 16,
				contentY + h / 2, buttonDownImage.getWidth(),
				buttonDownImage.getHeight(), 0, Graphics.HCENTER | Graphics.VCENTER);
	}
}
