package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A row of an ItemListScreen: an icon with a title and a second line, or a row of cells that
 * share the width.
 */
public final class ListRowItem implements ItemRenderer {
	private final ItemListScreen owner;
	private final TextBlock title;
	private final TextBlock subtitle;
	private final ImageSprite image;
	private final TextBlock[] cells;
	private final boolean disabled;
	private final int color;

	public ListRowItem(ItemListScreen owner, String title, String subtitle, ImageSprite image) {
		this.owner = owner;
		this.title = new TextBlock(title);
		this.subtitle = subtitle != null ? new TextBlock(subtitle) : null;
		this.image = image;
		this.cells = null;
		this.disabled = false;
		this.color = 0xF5F6F7;
	}

	public ListRowItem(ItemListScreen owner, Vector titles, boolean disabled, int color) {
		this.owner = owner;
		this.title = null;
		this.subtitle = null;
		this.image = null;
		this.cells = new TextBlock[titles.size()];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new TextBlock(String.valueOf(titles.elementAt(i)));
		}
		this.disabled = disabled;
		this.color = color;
	}

	public final void paint(Graphics g, int x, int y, int w, int h, boolean selected) {
		Bounds clip = GraphicsClipUtil.clipToRect(g, x, y, w, h);
		if (selected) {
			ImageAssets.activeGradientImage.draw(g, x, y, w, h);
		} else {
			g.setColor(color);
			g.fillRect(x, y, w, h);
		}
		int textColor = selected ? 0xFFFFFF : disabled ? 0x9CA1A6 : 0x505350;
		boolean rtl = DeviceInfo2.isRtlLanguage();
		if (cells != null) {
			Font font = ItemListScreen.getSmallFont();
			g.setFont(font);
			g.setColor(textColor);
			int cellWidth = cells.length > 0 ? w / cells.length : w;
			for (int i = 0; i < cells.length; i++) {
				int column = rtl ? cells.length - 1 - i : i;
				TextUtils2.drawLabel(g, cells[i], x + column * cellWidth + 6, y + (h - font.getHeight()) / 2,
						cellWidth - 12, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			int textLeft = x + 10;
			int textWidth = w - 20;
			if (image != null) {
				int imageSpace = image.getWidth() + 10;
				int imageX = rtl ? x + w - 5 : x + 5;
				image.drawAligned(g, imageX, y + h / 2, image.getWidth(), image.getHeight(), 0,
						(rtl ? Graphics.RIGHT : Graphics.LEFT) | Graphics.VCENTER);
				textWidth -= imageSpace;
				if (!rtl) {
					textLeft += imageSpace;
				}
			}
			Font font = owner.font;
			Font small = ItemListScreen.getSmallFont();
			int textHeight = font.getHeight() + (subtitle != null ? small.getHeight() : 0);
			int top = y + (h - textHeight) / 2;
			int align = rtl ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT;
			int anchorX = rtl ? textLeft + textWidth : textLeft;
			g.setFont(font);
			g.setColor(textColor);
			TextUtils2.drawLabel(g, title, anchorX, top, textWidth, align);
			if (subtitle != null) {
				g.setFont(small);
				g.setColor(selected ? 0xFFFFFF : 0x9CA1A6);
				TextUtils2.drawLabel(g, subtitle, anchorX, top + font.getHeight(), textWidth, align);
			}
		}
		GraphicsClipUtil.setClip(g, clip);
	}
}
