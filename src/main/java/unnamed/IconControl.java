/*
 * Container drawn as a button with margins of 8, 25, 13 and 25; paint clips to its own size, draws
 * the focused or normal button image, then the children.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IconControl
		extends Container {
	public IconControl(int i, boolean flag) {
		super(0L, flag);

		int pad = 25;

		setMargins(8, pad, 13, pad);
	}

	public final void paint(Graphics g, int i, int j, int k, int i1) {
		int l = Math.min(k, getWidth());
		int k1 = Math.min(i1, getHeight());

		ImageSprite socialbutton = hasFocus()
				? ImageAssets.buttonSelectedImage
				: ImageAssets.buttonImage;
		socialbutton.draw(g, i, j, l, k1);

		super.paint(g, i, j, l, k1);
	}
}
