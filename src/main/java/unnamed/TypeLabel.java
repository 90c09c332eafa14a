/*
 * Small type caption under a field's value, such as home or work; it resets its grey colour on
 * every paint.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Type label item
final class TypeLabel extends LinkTextItem {
    private final FieldRow row;
    private final ContactEditScreen owner;

    TypeLabel(ContactEditScreen owner, String text, Font font, int color, FieldRow row) {
        super(text, font, 0x9CA1A6);
        this.owner = owner;
        this.row = row;
    }

    public final void paint(Graphics g, int x, int y, int w, int h) {
        this.row.hasFocus();
        // Re-applied on each paint so that the caption keeps this colour.
        setColor(0x9CA1A6);
        super.paint(g, x, y, w, h);
    }
}
