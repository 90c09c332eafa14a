/*
 * Link-style text item that paints the active gradient behind itself and draws in white (16777215)
 * when it has focus or is highlighted; otherwise it draws in 9541017.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class HighlightTextItem extends LinkTextItem
{
    private final GroupChatScreen owner;

    HighlightTextItem(final GroupChatScreen owner, final String text, final Font font, final int textColor, final int style) {
        super(text, font, 9541017, 1);
        this.owner = owner;
    }

    public final void paint(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (!this.hasFocus() && !this.highlighted) {
            this.setColor(9541017);
        }
        else {
            // The gradient starts 10 pixels left of the text area and 1 pixel above it.
            ImageAssets.activeGradientImage.draw(graphics, x - 10, y - 1, width, height + 1);
            this.setColor(16777215);
        }
        super.paint(graphics, x, y, width, height);
    }
}
