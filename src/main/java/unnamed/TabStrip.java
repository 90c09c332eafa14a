package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A row of tabs, each an icon or a label; one is selected. The left and right keys, or a tap,
 * select another tab and tell the listener.
 */
public class TabStrip extends Widget {
	private static final int NORMAL_COLOR = 0xF0F0F0;

	private final String[] labels;
	private final boolean fillWidth;
	private ImageSprite[] icons = null;
	private int selectedIndex;
	private boolean cyclic;
	private TabSelectionListener listener = null;

	/**
	 * @param cyclic true to go from the last tab to the first and back
	 * @param fillWidth true to share the whole width given among the tabs
	 */
	public TabStrip(long flags, String[] labels, int selectedIndex, boolean cyclic, boolean fillWidth) {
		super(flags);
		this.labels = labels;
		this.selectedIndex = selectedIndex;
		this.cyclic = cyclic;
		this.fillWidth = fillWidth;
	}

	/** Color of the selected tab while the strip has the focus. */
	public static int focusColor(boolean wideScreen) {
		return wideScreen ? 0x2E90E3 : 0x37A5A7;
	}

	public final void setIcons(ImageSprite[] icons) {
		this.icons = icons;
		revalidate();
	}

	public final void setTabListener(TabSelectionListener listener) {
		this.listener = listener;
	}

	public final void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	/** Selects a tab without telling the listener. */
	public final void setSelectedIndex(int index) {
		if (index >= 0 && index < labels.length) {
			selectedIndex = index;
			repaint();
		}
	}

	/** Moves the selection to a tab that was picked elsewhere, such as by paging. */
	public final void moveToIndex(int index) {
		setSelectedIndex(index);
	}

	/** The tab the given number of steps away from the selected one. */
	public final int getNextIndex(int step) {
		int count = labels.length;
		if (count == 0) {
			return selectedIndex;
		}
		int next = selectedIndex + step;
		if (cyclic) {
			return ((next % count) + count) % count;
		}
		return Math.max(0, Math.min(count - 1, next));
	}

	private void pick(int index) {
		if (index == selectedIndex) {
			return;
		}
		setSelectedIndex(index);
		if (listener != null) {
			listener.selectTab(index);
		}
	}

	public boolean handleKey(int key) {
		if (key != 2 && key != 5) {
			return false;
		}
		int next = getNextIndex(key == 5 ? 1 : -1);
		if (next == selectedIndex) {
			return false;
		}
		pick(next);
		return true;
	}

	public Object handleEvent(int x, int y, int type, EventMask flags) {
		Object target = super.handleEvent(x, y, type, flags);
		if (type == 2 && labels.length > 0 && getWidth() > 0 && x >= 0 && x < getWidth()) {
			pick(x * labels.length / getWidth());
			return this;
		}
		return target;
	}

	private int tabHeight() {
		int height = TextUtils2.smallBoldFont.getHeight() + 12;
		if (icons != null) {
			for (int i = 0; i < icons.length; i++) {
				if (icons[i] != null) {
					height = Math.max(height, icons[i].getHeight() + 8);
				}
			}
		}
		return height;
	}

	public void layoutContent(int maxWidth, int maxHeight) {
		int width = maxWidth;
		if (!fillWidth) {
			width = 0;
			for (int i = 0; i < labels.length; i++) {
				width += tabWidth(i) + 16;
			}
		}
		setSize(Math.min(width, maxWidth), Math.min(tabHeight(), maxHeight));
	}

	private int tabWidth(int index) {
		if (icons != null && index < icons.length && icons[index] != null) {
			return icons[index].getWidth();
		}
		return labels[index] != null ? TextUtils2.smallBoldFont.stringWidth(labels[index]) : 0;
	}

	public void paint(Graphics g, int x, int y, int w, int h) {
		int count = labels.length;
		if (count == 0) {
			return;
		}
		Bounds clip = GraphicsClipUtil.clipToRect(g, x, y, w, h);
		int width = getWidth();
		int height = getHeight();
		g.setColor(NORMAL_COLOR);
		g.fillRect(x, y, width, height);
		g.setFont(TextUtils2.smallBoldFont);
		for (int i = 0; i < count; i++) {
			int left = x + i * width / count;
			int right = x + (i + 1) * width / count;
			if (i == selectedIndex) {
				g.setColor(hasFocus() ? focusColor(Screen.isWideScreen()) : 0xE2E2E3);
				g.fillRect(left, y, right - left, height);
			}
			int centerX = (left + right) / 2;
			if (icons != null && i < icons.length && icons[i] != null) {
				icons[i].drawAligned(g, centerX, y + height / 2, icons[i].getWidth(), icons[i].getHeight(), 0,
						Graphics.HCENTER | Graphics.VCENTER);
			} else if (labels[i] != null) {
				g.setColor(i == selectedIndex && hasFocus() ? 0xFFFFFF : 0x505350);
				g.drawString(labels[i], centerX, y + 6, Graphics.TOP | Graphics.HCENTER);
			}
		}
		GraphicsClipUtil.setClip(g, clip);
	}
}
