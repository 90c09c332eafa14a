/*
 * Value text of a field row. On each paint it picks its colour from the row's entry, normal or
 * muted when the entry is highlighted.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Field value label item
final class FieldLabel extends LinkTextItem {
    private final FieldRow row;
    private final ContactEditScreen owner;

    FieldLabel(ContactEditScreen owner, String text, Font font, int color, FieldRow row) {
        super(text, font, 0x505350);
        this.owner = owner;
        this.row = row;
    }

    public final void paint(Graphics g, int x, int y, int w, int h) {
        this.row.hasFocus();
        // The colour is reset on every paint, so a row goes back to normal once its highlight
        // clears.
        setColor(0x505350);

        // Muted colour if entry is highlighted
        if (this.row.entry.highlighted) {
            setColor(0x9CA1A6);
        }

        super.paint(g, x, y, w, h);
    }
}
