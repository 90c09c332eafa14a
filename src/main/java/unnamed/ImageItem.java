package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget that shows an image: an ImageSprite or a plain Image, optionally drawn at a set
 * size, with a mask and overlay sprites drawn over it.
 */
public final class ImageItem extends Widget {
	private ImageSprite asset = null;
	private Image image = null;
	private ImageSprite mask = null;
	private Vector overlays = null;
	private int preferredWidth = -1;
	private int preferredHeight = -1;
	private int imageAnchor = Graphics.HCENTER | Graphics.VCENTER;
	private long animationDelay = 0L;
	private Screen owner = null;

	public ImageItem() {
		super(0L);
	}

	public ImageItem(ImageSprite asset) {
		this(asset, -1, -1);
	}

	public ImageItem(ImageSprite asset, int width, int height) {
		super(0L);
		this.asset = asset;
		this.preferredWidth = width;
		this.preferredHeight = height;
	}

	public ImageItem(Image image) {
		super(0L);
		this.image = image;
	}

	public final void setImage(ImageSprite asset, int width, int height) {
		this.asset = asset;
		this.image = null;
		this.preferredWidth = width;
		this.preferredHeight = height;
		revalidate();
	}

	public final void setImageAsset(ImageSprite asset) {
		this.asset = asset;
		this.image = null;
		revalidate();
	}

	public final void setImage(Image image) {
		this.image = image;
		this.asset = null;
		revalidate();
	}

	/** Sets the size the image is drawn at, and where in that box it goes. */
	public final void setPreferredSize(int width, int height, int anchor) {
		this.preferredWidth = width;
		this.preferredHeight = height;
		this.imageAnchor = anchor;
		revalidate();
	}

	/** Sets a sprite drawn over the image at its size, such as a rounded-corner mask. */
	public final void setMask(ImageSprite mask) {
		this.mask = mask;
		repaint();
	}

	public final void addOverlay(ImageSprite overlay) {
		if (overlays == null) {
			overlays = new Vector(1, 1);
		}
		if (!overlays.contains(overlay)) {
			overlays.addElement(overlay);
		}
		repaint();
	}

	public final void removeOverlay(ImageSprite overlay) {
		if (overlays != null && overlays.removeElement(overlay)) {
			repaint();
		}
	}

	/** Repaints an animated image every given number of milliseconds while it is shown. */
	public final void setAnimationDelay(long delay) {
		this.animationDelay = delay;
	}

	/**
	 * Sets the screen an animated image repaints itself on, and starts the animation; null
	 * stops it.
	 */
	public final void setOwner(Screen screen) {
		this.owner = screen;
		if (screen != null) {
			setScreen(screen);
			if (animationDelay <= 0L) {
				animationDelay = 100L;
			}
			repaint();
		} else {
			animationDelay = 0L;
		}
	}

	private int naturalWidth() {
		if (image != null) {
			return image.getWidth();
		}
		return asset != null ? asset.getWidth() : 0;
	}

	private int naturalHeight() {
		if (image != null) {
			return image.getHeight();
		}
		return asset != null ? asset.getHeight() : 0;
	}

	public final void layoutContent(int maxWidth, int maxHeight) {
		int width = preferredWidth >= 0 ? preferredWidth : naturalWidth();
		int height = preferredHeight >= 0 ? preferredHeight : naturalHeight();
		setSize(Math.min(width, maxWidth), Math.min(height, maxHeight));
	}

	public final void paint(Graphics g, int x, int y, int w, int h) {
		Bounds clip = GraphicsClipUtil.clipToRect(g, x, y, w, h);
		int width = getWidth();
		int height = getHeight();
		int drawWidth = Math.min(naturalWidth(), width);
		int drawHeight = Math.min(naturalHeight(), height);
		int left = x;
		int top = y;
		if ((imageAnchor & Graphics.HCENTER) != 0) {
			left += (width - drawWidth) / 2;
		} else if ((imageAnchor & Graphics.RIGHT) != 0) {
			left += width - drawWidth;
		}
		if ((imageAnchor & Graphics.VCENTER) != 0) {
			top += (height - drawHeight) / 2;
		} else if ((imageAnchor & Graphics.BOTTOM) != 0) {
			top += height - drawHeight;
		}
		if (image != null) {
			g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
		} else if (asset != null) {
			asset.draw(g, left, top, drawWidth, drawHeight);
		}
		if (mask != null) {
			mask.draw(g, x, y, width, height);
		}
		if (overlays != null) {
			for (int i = 0; i < overlays.size(); i++) {
				ImageSprite overlay = (ImageSprite) overlays.elementAt(i);
				overlay.drawAligned(g, x + width / 2, y + height / 2, overlay.getWidth(), overlay.getHeight(), 0,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		GraphicsClipUtil.setClip(g, clip);
		if (animationDelay > 0L && (owner != null || getManager() != null)) {
			requestEvent(animationDelay);
		}
	}
}
