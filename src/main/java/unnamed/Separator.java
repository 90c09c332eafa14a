package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A horizontal band across its box: one color, or stripes of the given colors whose heights
 * are the given weights.
 */
public final class Separator extends Widget {
	private final int[] weights;
	private int[] colors;

	public Separator(int height, int color) {
		this(new int[] { height }, new int[] { color });
	}

	public Separator(int[] weights, int[] colors) {
		super(4L);
		this.weights = weights;
		this.colors = colors;
	}

	public final void setColors(int[] colors) {
		this.colors = colors;
		repaint();
	}

	public final void layoutContent(int maxWidth, int maxHeight) {
		int height = 0;
		for (int i = 0; i < weights.length; i++) {
			height += weights[i];
		}
		setSize(maxWidth, Math.min(height, maxHeight));
	}

	public final void paint(Graphics g, int x, int y, int w, int h) {
		int top = y;
		for (int i = 0; i < weights.length && i < colors.length; i++) {
			g.setColor(colors[i]);
			g.fillRect(x, top, w, Math.min(weights[i], y + h - top));
			top += weights[i];
			if (top >= y + h) {
				break;
			}
		}
	}
}
