package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A row of command buttons of equal width; touching one selects it.
 */
public final class CommandRow extends Widget {
	private final Vector items = new Vector(1, 1);
	private int selectedIndex = -1;

	public CommandRow() {
		super(0L);
	}

	public final void addItem(MenuCommand item) {
		if (!items.contains(item)) {
			items.addElement(item);
			repaint();
		}
	}

	/** Index of the button touched last, or -1. */
	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/** Selects the button at x of the row, and returns its index or -1. */
	public final int selectAt(int x) {
		int count = items.size();
		if (count == 0 || getWidth() <= 0 || x < 0 || x >= getWidth()) {
			return -1;
		}
		selectedIndex = x * count / getWidth();
		repaint();
		return selectedIndex;
	}

	public final void layoutContent(int maxWidth, int maxHeight) {
		setSize(maxWidth, Math.min(ImageAssets.buttonImage.getHeight(), maxHeight));
	}

	public final void paint(Graphics g, int x, int y, int w, int h) {
		int count = items.size();
		if (count == 0) {
			return;
		}
		int cell = getWidth() / count;
		g.setFont(TextUtils2.smallBoldFont);
		for (int i = 0; i < count; i++) {
			MenuCommand item = (MenuCommand) items.elementAt(i);
			ImageSprite button = i == selectedIndex ? ImageAssets.buttonSelectedImage : ImageAssets.buttonImage;
			button.draw(g, x + i * cell, y, cell, getHeight());
			g.setColor(i == selectedIndex ? 0xFFFFFF : 0x505350);
			TextUtils2.drawLabel(g, item.labelText, x + i * cell + cell / 2,
					y + (getHeight() - g.getFont().getHeight()) / 2, cell - 8, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
