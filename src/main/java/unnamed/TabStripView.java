package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The tab strip of the main screen: each tab shows the widget that the screen
 * gives for it (the tab's icon, or a spinner while the tab loads).
 */
final class TabStripView extends TabStrip {
	private final TabStateListener tabs;
	private final int count;

	TabStripView(long flags, TabStateListener tabs, int count, boolean fillWidth) {
		super(flags, new String[count], 0, true, fillWidth);
		this.tabs = tabs;
		this.count = count;
	}

	public void paint(Graphics g, int x, int y, int w, int h) {
		super.paint(g, x, y, w, h);
		Bounds clip = GraphicsClipUtil.clipToRect(g, x, y, w, h);
		int width = getWidth();
		int height = getHeight();
		int selected = getNextIndex(0);
		for (int i = 0; i < count; i++) {
			Widget content = tabs.getTabContent(i);
			if (content == null) {
				continue;
			}
			tabs.setTabContent(i, i == selected, content);
			int left = x + i * width / count;
			int right = x + (i + 1) * width / count;
			content.layoutContent(right - left, height);
			content.paint(g, (left + right - content.getWidth()) / 2, y + (height - content.getHeight()) / 2,
					content.getWidth(), content.getHeight());
		}
		GraphicsClipUtil.setClip(g, clip);
	}
}
