package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The panel over the virtual keyboard of a full-touch phone: a row of commands, and below it
 * the room the keyboard (or the bottom inset of the screen) takes.
 */
public final class KeyboardPanel extends Widget {
	public final CommandRow items = new CommandRow();
	private boolean shown = true;
	private int keyboardHeight = 0;
	private int bottomMargin = 0;

	public KeyboardPanel() {
		super(0L);
	}

	public final boolean isShown() {
		return shown;
	}

	/** True while the panel is shown and takes room on the screen. */
	public final boolean isVisible() {
		return shown && getHeight() != 0;
	}

	/** Reserves room for a keyboard of the given height below the commands. */
	public final void setKeyboardHeight(int height) {
		shown = true;
		keyboardHeight = height;
		bottomMargin = 0;
		revalidate();
	}

	/** Reserves the bottom inset of the screen below the commands, when no keyboard is shown. */
	public final void setBottomMargin(int margin) {
		shown = true;
		keyboardHeight = 0;
		bottomMargin = margin;
		revalidate();
	}

	/** Keeps the commands, without the room of the keyboard. */
	public final void collapse() {
		keyboardHeight = 0;
		bottomMargin = 0;
		revalidate();
	}

	public final void hide() {
		shown = false;
		revalidate();
	}

	public final boolean containsY(int y) {
		int top = getScreenY();
		return shown && y >= top && y < top + getHeight();
	}

	public final boolean containsPoint(int x, int y) {
		int left = getScreenX();
		return containsY(y) && x >= left && x < left + getWidth();
	}

	/** Selects the command under a touch on the command row. */
	public final void pointerPressed(int x, int y) {
		int rowTop = getScreenY();
		if (shown && y >= rowTop && y < rowTop + items.getHeight()) {
			items.selectAt(x - getScreenX());
		}
	}

	public final void layoutContent(int maxWidth, int maxHeight) {
		if (!shown) {
			setSize(0, 0);
			return;
		}
		items.layoutContent(maxWidth, maxHeight);
		setSize(maxWidth, Math.min(items.getHeight() + keyboardHeight + bottomMargin, maxHeight));
	}

	public final void paint(Graphics g, int x, int y, int w, int h) {
		if (!shown) {
			return;
		}
		g.setColor(0xEFF0F1);
		g.fillRect(x, y, w, h);
		items.paint(g, x, y, w, Math.min(h, items.getHeight()));
	}
}
