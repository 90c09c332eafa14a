/*
 * Draws one line of localized text, built from a resource id and a count, centered in its row in
 * black plain font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class CenteredLabel implements ItemRenderer
{
    private int resId;
    private int count;
    private TextBlock label;

    public CenteredLabel(int resId, int count)
    {
        this.resId = resId;
        this.count = count;
    }

    public final void paint(Graphics g, int offX, int offY, int w, int h, boolean selected) {
        String text = LangResources.getString(resId, count);
        // The string is looked up on every paint, but the TextBlock is rebuilt only when the text
        // has changed.
        if(label == null || AppUtils.stringsDiffer(label.text, text))
            label = new TextBlock(text);
        Font font = TextUtils2.plainFont;
        int textWidth = label.getWidth(font);
        // Centering clamps at zero, so text wider than the row starts at its left edge; e.g. w=240
        // and textWidth=100 give left=70.
        int left = Math.max((w - textWidth) / 2, 0);
        int top = Math.max((h - font.getHeight()) / 2, 0);
        g.setFont(font);
        g.setColor(0);
        TextUtils2.drawLabel(g, label, left + offX, top + offY, textWidth, 20);
    }
}
