/*
 * Text item that mirrors its own focus onto the owner's title label on each paint: it highlights
 * the label while focused and clears the highlight otherwise, then paints normally.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ToggleFocusTextItem extends LinkTextItem
{
    private final GroupChatScreen owner;

    ToggleFocusTextItem(final GroupChatScreen owner, final String text, final Font font, final int textColor, final int style) {
        super(text, font, 4605767, 1);
        this.owner = owner;
    }

    public final void paint(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (!this.hasFocus()) {
            GroupChatScreen.getTitleLabel(this.owner).setHighlighted(false);
        }
        else {
            GroupChatScreen.getTitleLabel(this.owner).setHighlighted(true);
        }
        super.paint(graphics, x, y, width, height);
    }
}
