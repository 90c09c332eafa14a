package unnamed;

/**
 * A rectangle: position and size, used for clips, hit areas and paint regions.
 */
public final class Bounds {
	public int x;
	public int y;
	public int width;
	public int height;

	public Bounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Bounds(Bounds other) {
		this(other.x, other.y, other.width, other.height);
	}

	public final boolean contains(int px, int py) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	public final boolean intersects(int ox, int oy, int ow, int oh) {
		return ox < x + width && oy < y + height && x < ox + ow && y < oy + oh;
	}

	public final boolean intersects(Bounds other) {
		return intersects(other.x, other.y, other.width, other.height);
	}

	/**
	 * Whether this rectangle is to be painted within the clip: it keeps its whole size, so that a pane
	 * painted for a part of the screen (a repaint of one widget) still knows all the children it shows
	 * (ScrollPane's drawn children, which taps are handed to).
	 *
	 * @return true if anything of this rectangle is inside the clip
	 */
	public final boolean clipTo(Bounds clip) {
		return intersects(clip);
	}

	public final boolean isNonEmpty() {
		return width > 0 && height > 0;
	}
}
