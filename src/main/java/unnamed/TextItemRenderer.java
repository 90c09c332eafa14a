package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list row that shows one line of text in a given font and colour,
 * lined up with the titles of the other rows.
 */
final class TextItemRenderer implements ItemRenderer
{
    private final Font font;
    private final int color;
    private final TextBlock label;

    public TextItemRenderer(Font font, int color, String text)
    {
        this.font = font;
        this.color = color;
        this.label = new TextBlock(text);
    }

    public final void paint(Graphics g, int x, int y, int w, int h, boolean selected)
    {
        int left = x + 53;
        int width = Math.max(w - 53 - 5, 0);

        if (DeviceInfo2.isRtlLanguage())
        {
            left = x + 5;
        }

        int top = y + Math.max((h - this.font.getHeight()) / 2, 0);

        g.setFont(this.font);
        g.setColor(this.color);
        TextUtils2.drawLabel(g, this.label, left, top, width, DeviceInfo2.isRtlLanguage() ? Graphics.RIGHT : Graphics.LEFT);
    }
}
