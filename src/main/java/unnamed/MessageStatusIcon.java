/*
 * Chooses and draws the delivery-status mark for a message, and only for messages sent by this
 * user. The static block loads the sprites once, when the class is initialised. drawStatusIcon
 * maps the low four status bits and the delivered and read tests to a sprite, or draws a red
 * triangle, and paint feeds it flags taken from the instance's state bits. layoutContent reserves
 * at most 17 by 13 pixels for outgoing messages and nothing for incoming ones.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageStatusIcon extends Widget {
	private static ImageSprite checkIcon;
	public static final ImageSprite doubleCheckIcon;
	public static final ImageSprite doubleCheckReadIcon;
	private static ImageSprite progressIcon;
	private static ImageSprite errorIcon;
	private static ImageSprite checkMediaIcon;
	private static ImageSprite doubleCheckMediaIcon;
	private static ImageSprite doubleCheckReadMediaIcon;
	private static ImageSprite progressMediaIcon;
	private static ImageSprite errorMediaIcon;
	public static final ImageSprite broadcastIcon;
	private Message message;
	private boolean ready = false;
	/**
	 * Bit value 1 sets the receipt flag and bit value 4 the media-sprite flag passed to
	 * drawStatusIcon.
	 */
	private long state = 0L;

	static {
		MessageStatusIcon.checkIcon = new ImageSprite("/565-check.png");
		doubleCheckIcon = new ImageSprite("/565-doublecheck.png");
		doubleCheckReadIcon = new ImageSprite("/565-doublecheck-read.png");
		MessageStatusIcon.progressIcon = new ImageSprite("/565-progress.png");
		MessageStatusIcon.errorIcon = new ImageSprite("/565-error.png");
		MessageStatusIcon.checkMediaIcon = new ImageSprite("/565-check-media.png");
		MessageStatusIcon.doubleCheckMediaIcon = new ImageSprite("/565-doublecheck-media.png");
		MessageStatusIcon.doubleCheckReadMediaIcon = new ImageSprite("/565-doublecheck-read-media.png");
		MessageStatusIcon.progressMediaIcon = new ImageSprite("/565-progress-media.png");
		MessageStatusIcon.errorMediaIcon = new ImageSprite("/565-error-media.png");
		broadcastIcon = new ImageSprite("/565-chatlisticon-bcast.png");
	}

	public MessageStatusIcon(Message msg, long updateId) {
		super(0L);
		this.message = msg;
	}

	/**
	 * Example: an outgoing message with maxW 12 and maxH 20 gets 12 by 13; an incoming message
	 * gets 0 by 0, so paint has no area.
	 */
	public final void layoutContent(int maxW, int maxH) {
		Message msg = this.message;
		int w=0, h=0;
		if(msg.key.fromMe) {
			w = Math.min(maxW, 17);
			h = Math.min(maxH, 13);
		}
		
		this.setSize(w, h);
	}

	/**
	 * Vertices are fixed fractions of the box, (w/3, h/8), (2w/3, h/2) and (w/3, 7h/8), forming a
	 * right-pointing triangle; for w 17 and h 13 that is (5,1), (11,6), (5,11), offset by x and y.
	 */
	private static void drawTriangle(final Graphics g, final int x, final int y, final int w, final int h) {
		// 0xFF0000 in setColor's RGB form, solid red; the colour stays set on g after the call.
		g.setColor(16711680);
		final int m=0;
		final int n=1;
		final int o=2;
		final int x2 = w / 3;
		final int n2 = h / 8;
		final int x3 = 2 * w / 3;
		final int n3 = h / 2;
		final int n4 = w / 3;
		final int n5 = h * 7 / 8;
		final int[] array = { x2, x3, n4 };
		final int[] array2 = { n2, n3, n5 };
		g.fillTriangle(x + array[m], y + array2[m], x + array[n], y + array2[n], x + array[o], y + array2[o]);
	}

	/**
	 * Returns the outgoing flag only; the media type is not inspected.
	 */
	public static boolean hasMedia(Message msg) {
		return msg.key.fromMe;
	}

	/**
	 * Incoming messages select no sprite and draw nothing. The tests run in order and the first
	 * match wins, so low bits 4, or a receipt together with delivery, beat the read check even on
	 * a read message.
	 */
	public static void drawStatusIcon(Graphics g, Message msg, int x, int y, int w, int h, boolean hasReceipt, boolean getStarred,  boolean isBroadcast) {
		ImageSprite imageAsset = null;
		boolean isMedia  = msg.key.fromMe;
		final boolean played = Message.isDelivered(msg.status);
		final boolean b2 = Message.isRead(msg.status);
		if(isMedia) {
			// Example: status 0x14 has low bits 4 and gives the single check whatever the read or
			// delivered tests say.
			if((msg.status & 0xF) == 0x4 || (hasReceipt && played)) {
				imageAsset = (getStarred ? MessageStatusIcon.checkMediaIcon : MessageStatusIcon.checkIcon);
			}
			else if(b2) {
				imageAsset = (getStarred ? MessageStatusIcon.doubleCheckReadMediaIcon : MessageStatusIcon.doubleCheckReadIcon);
			}
			else if(played) {
				imageAsset = (getStarred ? MessageStatusIcon.doubleCheckMediaIcon : MessageStatusIcon.doubleCheckIcon);
			}
			else if((msg.status & 0xF) == 0x6) {
				drawTriangle(g, x, y, w, h);
			}
			else if((msg.status & 0xF) == 0x7) {
				imageAsset = (getStarred ? MessageStatusIcon.errorMediaIcon : MessageStatusIcon.errorIcon);
			}
			else if((MediaInfo.isMediaType(msg.mediaType) && (msg.mediaUrl == null || msg.mediaUrl.length() == 0)) && (msg.status & 0x201) == 0x0) {
				imageAsset = (getStarred ? MessageStatusIcon.errorMediaIcon : MessageStatusIcon.errorIcon);
			}
			else {
				imageAsset = (getStarred ? MessageStatusIcon.progressMediaIcon : MessageStatusIcon.progressIcon);
			}
		}
		
		
		// A sprite whose image has not loaded is skipped without drawing.
		if(imageAsset != null) {
			final Image image = imageAsset.getImage();
			if(image != null) {
				// The image is bottom-aligned at y + h minus its own height; for example, with h
				// 13 an 11-pixel image starts 2 pixels down.
				final int i = image.getHeight();
				if(isBroadcast && !msg.key.fromMe) {
					imageAsset.drawTransformed(g, x, y + h - i, w, i, 2);
				}
				else {
					imageAsset.draw(g, x, y + h - i, w, i);
				}
			}
		}
	}

	/**
	 * Uses the widget's laid-out size instead of the w and h passed in, and never asks for the
	 * broadcast variant.
	 */
	public final void paint(Graphics g, int x, int y, int w, int h) {
		final boolean hasReceipt = (this.state & 1L) != 0x0;
		final boolean getStarred  = (this.state & 4L) != 0x0;
		drawStatusIcon(g, this.message, x, y, this.getWidth(), this.getHeight(), hasReceipt, getStarred, false);
	}
}
