/*
 * Draws a list row with a title, a one-line subtitle and an optional label, and supports search
 * filtering and subtitle hit tests. paint lays the row out in order: the label first, whose
 * reserved width narrows the title, then the title, then the subtitle. When the row is selected,
 * the subtitle is replaced by a localized hint chosen from the owner's type and the available
 * width.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * List item showing a title, an optional subtitle and an optional label.
 */
public class TextItem extends PhotoListItem implements SearchableItemRenderer,
		HitTestRenderer
{
	public boolean selected;

	public boolean enabled;

	private String label;

	private String title;

	private String subtitle;

	private int labelWidth;

	/**
	 * Stays -1 until the first selected paint measures the hint. The hint depends only on the
	 * owner's type, so it is measured once.
	 */
	private int cachedSubtitleWidth;

	private LinkTextItem titleField;

	public final LinkTextItem subtitleField;

	private static Font smallFont = TextUtils2.smallPlainFont;

	private static Font selectedTitleFont = TextUtils2.smallBoldFont;

	private static Font titleFont = TextUtils2.plainFont;

	private static Font subtitleFont = TextUtils2.smallPlainFont;

	public TextItem(String title, String subtitle, String label,
			boolean selected, String secondaryText, Screen screen)
	{
		super(secondaryText, screen);
		cachedSubtitleWidth = -1;
		enabled = true;
		this.title = title;
		this.subtitle = subtitle;
		setLabel(label);
		this.selected = selected;
		titleField = new LinkTextItem(DeviceInfo2.isRtlLanguage() ? 4 : 0);
		titleField.setText(title);
		titleField.setMaxLines(1);
		titleField.setEllipsis(true);
		if (DeviceInfo2.isRtlLanguage()
				|| TextUtils2.startsWithRtl(title))
			titleField.setAnchor(24);
		subtitleField = new LinkTextItem(0x10
				| (DeviceInfo2.isRtlLanguage() ? 4 : 0));
		subtitleField.setText(subtitle);
		subtitleField.setMaxLines(1);
		subtitleField.setEllipsis(true);
		if (DeviceInfo2.isRtlLanguage()
				|| TextUtils2.startsWithRtl(subtitle))
			subtitleField.setAnchor(24);
	}

	public final void setLabel(String labelText)
	{
		label = labelText;
		// The width is cached here so paint does not have to measure the label each time; a null
		// label gives 0.
		labelWidth = label != null ? smallFont
				.stringWidth(label) : 0;
	}

	public final boolean isPressable()
	{
		return enabled;
	}

	/**
	 * SearchableItemRenderer: check if this item's title matches the search
	 * query.
	 */
	public final boolean matchesFilter(String query)
	{
		// The title is cut at its first NUL character before word-prefix matching against the
		// query.
		String cleanTitle = TextUtils.truncateAt(title, (char) 0);
		return AppUtils.matchesWordPrefix(cleanTitle, query);
	}

	/**
	 * HitTestRenderer: for event type 3 the subtitle field handles the hit
	 * test.
	 */
	public final Object hitTest(int x, int y, int eventType, EventMask event)
	{
		if (eventType == 3)
		{
			Object hit = subtitleField.handleEvent(x, y, eventType, event);
			if (hit != null)
			{
				return hit;
			}
		}
		return null;
	}

	private int paintLabel(Graphics gfx, int x, int y, int width,
			boolean focused)
	{
		// Returns the width to reserve for the label: 2 without a label, otherwise its width plus
		// 10. Right-to-left layouts draw the label near the left edge; otherwise it ends 10 pixels
		// before the right edge.
		int rightEdge = 2;
		if (label != null)
		{
			gfx.setColor(selected ? 11382189 : 10264998);
			gfx.setFont(smallFont);
			rightEdge = labelWidth + 10;
			if (DeviceInfo2.isRtlLanguage())
				gfx.drawString(label, x + 10, y + 5, 0);
			else
				gfx.drawString(label, (x + width) - rightEdge, y + 5, 0);
		}
		return rightEdge;
	}

	public void paint(Graphics gfx, int x, int y, int width, int height,
			boolean focused)
	{
		super.paint(gfx, x, y, width, height, focused);
		Bounds clip = GraphicsClipUtil.clipToRect(gfx, x, y, width, height);
		int labelRightEdge = paintLabel(gfx, x, y, width, focused);
		Font titleFont = selected ? selectedTitleFont : TextItem.titleFont;
		// Without a subtitle the title is centred vertically: a height of 50 and a font height of
		// 16 give y + 17. With a subtitle it sits 5 pixels down.
		int titleTop = subtitle == null ? (y + (height / 2 - titleFont
				.getHeight() / 2)) : (y + 5);
		int titleLeft = x + 53;
		// Example: a width of 240 and a label 30 wide reserve 40, leaving 240 - (40 + 53 + 5) =
		// 142 for the title.
		int titleWidth = width - (labelRightEdge + 53 + 5);
		titleField.setColor(selected ? 11382189 : 5264208);
		gfx.setFont(titleFont);
		titleField.setFont(titleFont);
		int fontHeight = titleFont.getHeight();
		if (DeviceInfo2.isRtlLanguage())
			titleLeft = x + labelRightEdge;
		if (title != null)
		{
			titleField.layoutContent(titleWidth, fontHeight);
			titleField.paint(gfx, titleLeft, titleTop, titleWidth, fontHeight);
		}
		Font subtitleFontLocal = subtitleFont;
		int subtitleLeft = x + 53;
		int subtitleTop = titleTop + titleFont.getHeight();
		// The subtitle ignores the label and always gets the width minus 100, for example 140 on a
		// row 240 wide.
		int subtitleWidth = width - 54 - 46;
		int subtitleFontHeight = subtitleFontLocal.getHeight();
		subtitleField.setFont(subtitleFontLocal);
		subtitleField.setColor((focused || !selected) ? 10264998
				: 11382189);
		if (selected)
		{
			String menuText = (owner instanceof StringListScreen) ? LangResources
					.getString(638) : LangResources.getString(423);
			if (cachedSubtitleWidth == -1)
			{
				cachedSubtitleWidth = subtitleFontLocal.stringWidth(menuText);
			}
			// If the full hint does not fit, a shorter string for the same owner type is used
			// instead.
			if (cachedSubtitleWidth < subtitleWidth)
			{
				subtitleField.setText(menuText);
			}
			else if (owner instanceof StringListScreen)
			{
				subtitleField.setText(LangResources.getString(639));
			}
			else
			{
				subtitleField.setText(LangResources.getString(424));
			}
		}
		else
		{
			subtitleField.setText(subtitle);
		}
		if (DeviceInfo2.isRtlLanguage())
			subtitleLeft = x + 46;
		subtitleField.setLocation(subtitleLeft, subtitleTop);
		subtitleField.layoutContent(subtitleWidth, subtitleFontHeight);
		subtitleField.paint(gfx, subtitleLeft, subtitleTop, subtitleWidth,
				subtitleFontHeight);
		// Restores the clip saved before painting, so later items are not clipped to this row.
		GraphicsClipUtil.setClip(gfx, clip);
	}
}
