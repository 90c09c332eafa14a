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
	 * Cuts the far edges of this rectangle to the given clip, keeping its origin.
	 *
	 * @return true if anything of this rectangle is inside the clip
	 */
	public final boolean clipTo(Bounds clip) {
		if (!intersects(clip)) {
			return false;
		}
		width = Math.min(x + width, clip.x + clip.width) - x;
		height = Math.min(y + height, clip.y + clip.height) - y;
		return true;
	}

	public final boolean isNonEmpty() {
		return width > 0 && height > 0;
	}
}
