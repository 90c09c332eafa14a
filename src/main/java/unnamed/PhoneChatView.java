package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line with the last message of a chat. While selected, text too long for the line
 * scrolls across it.
 */
public final class PhoneChatView extends Widget {
	private static final long FRAME_DELAY = 50L;
	private static final int PAUSE_FRAMES = 20;

	private TextBlock text = null;
	private Font font = TextUtils2.smallPlainFont;
	private int color = 0;
	private boolean selected = false;
	private int offset = 0;
	private int pause = PAUSE_FRAMES;

	public PhoneChatView(long flags, ChatEntry contact) {
		super(flags);
		setContact(contact);
	}

	public final void setContact(ChatEntry contact) {
		String preview = contact != null ? contact.getPreview() : null;
		text = preview != null ? new TextBlock(preview) : null;
		offset = 0;
		pause = PAUSE_FRAMES;
		revalidate();
	}

	public final void setFont(Font font) {
		this.font = font;
		revalidate();
	}

	public final void setColor(int color) {
		this.color = color;
		repaint();
	}

	public final void setSelected(boolean selected) {
		if (this.selected != selected) {
			this.selected = selected;
			offset = 0;
			pause = PAUSE_FRAMES;
			repaint();
		}
	}

	public final void layoutContent(int maxWidth, int maxHeight) {
		int width = text != null ? text.getWidth(font) : 0;
		setSize(Math.min(width, maxWidth), Math.min(font.getHeight(), maxHeight));
	}

	public final void paint(Graphics g, int x, int y, int w, int h) {
		if (text == null) {
			return;
		}
		Bounds clip = GraphicsClipUtil.clipToRect(g, x, y, w, h);
		g.setFont(font);
		g.setColor(color);
		int textWidth = text.getWidth(font);
		int overflow = textWidth - getWidth();
		if (overflow > 0) {
			TextUtils2.drawLabel(g, text, x - offset, y, textWidth, Graphics.TOP | Graphics.LEFT);
			if (selected) {
				// hold at each end, then move a pixel a frame
				if (pause > 0) {
					pause--;
				} else if (offset < overflow) {
					offset++;
					if (offset == overflow) {
						pause = PAUSE_FRAMES;
					}
				} else {
					offset = 0;
					pause = PAUSE_FRAMES;
				}
				requestEvent(FRAME_DELAY);
			}
		} else {
			TextUtils2.drawLabel(g, text, x, y, getWidth(), Graphics.TOP | Graphics.LEFT);
		}
		GraphicsClipUtil.setClip(g, clip);
	}
}
