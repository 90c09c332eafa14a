package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The rendered form of a TextBlock: the text image (or its pixels on Asha), the
 * faded edges, and the width, offset and color it was rendered with.
 */
final class LabelCache {
	private Image image;
	private int[] pixels;
	private int width;
	private int visibleWidth;
	private int posX;
	private int color;
	private int[] leftEdge;
	private int[] rightEdge;
	private int leftEdgeWidth;
	private int rightEdgeWidth;

	static Image getImage(LabelCache c) {
		return c.image;
	}

	static Image setImage(LabelCache c, Image image) {
		c.image = image;
		return image;
	}

	static int[] getPixels(LabelCache c) {
		return c.pixels;
	}

	static int[] setPixels(LabelCache c, int[] pixels) {
		c.pixels = pixels;
		return pixels;
	}

	static int getWidth(LabelCache c) {
		return c.width;
	}

	static int setWidth(LabelCache c, int width) {
		c.width = width;
		return width;
	}

	static int getVisibleWidth(LabelCache c) {
		return c.visibleWidth;
	}

	static int setVisibleWidth(LabelCache c, int width) {
		c.visibleWidth = width;
		return width;
	}

	static int getPosX(LabelCache c) {
		return c.posX;
	}

	static int setPosX(LabelCache c, int x) {
		c.posX = x;
		return x;
	}

	static int getColor(LabelCache c) {
		return c.color;
	}

	static int setColor(LabelCache c, int color) {
		c.color = color;
		return color;
	}

	static int[] getLeftEdge(LabelCache c) {
		return c.leftEdge;
	}

	static int[] setLeftEdge(LabelCache c, int[] edge) {
		c.leftEdge = edge;
		return edge;
	}

	static int[] getRightEdge(LabelCache c) {
		return c.rightEdge;
	}

	static int[] setRightEdge(LabelCache c, int[] edge) {
		c.rightEdge = edge;
		return edge;
	}

	static int getLeftEdgeWidth(LabelCache c) {
		return c.leftEdgeWidth;
	}

	static int setLeftEdgeWidth(LabelCache c, int width) {
		c.leftEdgeWidth = width;
		return width;
	}

	static int getRightEdgeWidth(LabelCache c) {
		return c.rightEdgeWidth;
	}

	static int setRightEdgeWidth(LabelCache c, int width) {
		c.rightEdgeWidth = width;
		return width;
	}
}
