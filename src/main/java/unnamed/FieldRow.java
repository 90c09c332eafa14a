/*
 * Container for one field row: the checkbox entry and its labels. Its paint draws the background
 * for the focus and highlight state and enables or disables the screen's toggle command for this
 * row before painting its children.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FieldRow extends Container {
    FieldEntry entry;
    private final ContactEditScreen owner;

    public FieldRow(ContactEditScreen owner, long direction, FieldEntry entry) {
        super(direction, false);
        this.owner = owner;
        this.entry = entry;
    }

    public final void paint(Graphics g, int x, int y, int w, int h) {
        // A focused row allows toggling only while its entry is not highlighted, so an unchecked
        // phone cannot be checked once the phone cap is reached.
        if (hasFocus()) {
            ImageAssets.activeGradientImage.draw(g, x, y, w, h);
            if (this.entry.highlighted) {
                setCommandEnabled(ContactEditScreen.getToggleCommand(owner), false);
            } else {
                setCommandEnabled(ContactEditScreen.getToggleCommand(owner), true);
            }
        } else {
            int currentColor = g.getColor();
            // Alpha is forced to full; highlighted rows get a grey background and others white,
            // and the caller's colour is restored afterwards.
            g.setColor(0xFF000000 | (this.entry.highlighted ? 0xEFF0F1 : 0xFFFFFF));
            g.fillRect(x, y, w, h);
            g.setColor(currentColor);
        }

        // Toggling is disabled in view-only non-import mode
        if (ContactEditScreen.isViewOnly(owner) && !ContactEditScreen.isImportMode(owner)) {
            setCommandEnabled(ContactEditScreen.getToggleCommand(owner), false);
        }

        // Children are drawn after the background so that they appear on top of it.
        super.paint(g, x, y, w, h);
    }
}
