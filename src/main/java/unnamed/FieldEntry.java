/*
 * Checkbox widget for one contact field value. ContactEditScreen builds one per row, flips checked
 * when the row is toggled and reads type, index, attribute and value on save or import. FieldRow
 * and FieldLabel read highlighted to grey out the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Field entry - represents a single selectable contact field
public final class FieldEntry extends Widget {
    /**
     * Contact field constant, such as Contact.TEL.
     */
    public int type;
    /**
     * Value index within that field, as used by Contact.removeValue.
     */
    public int index;
    /**
     * attribute and value are set only by the phone constructor, from the parsed phone string.
     */
    public int attribute;
    public String value;
    public boolean checked;
    public boolean highlighted;
    private final ContactEditScreen owner;

    // Constructor for phone number entries
    public FieldEntry(ContactEditScreen owner, int attribute, String value, int type, int index, boolean checked) {
        super(0L);
        this.owner = owner;
        this.type = type;
        this.index = index;
        this.checked = checked;
        this.attribute = attribute;
        this.value = value;
    }

    // Constructor for generic field entries
    public FieldEntry(ContactEditScreen owner, int type, int index, boolean checked) {
        super(0L);
        this.owner = owner;
        this.type = type;
        this.index = index;
        this.checked = checked;
    }

    public final void layoutContent(int maxWidth, int maxHeight) {
        // Fixed size: the checkbox image width plus 12, and 41 high, whatever space is offered.
        setSize(ContactEditScreen.checkboxEmpty.getWidth() + 12, 41);
    }

    public final void paint(Graphics g, int x, int y, int w, int h) {
        // A view-only screen that is not importing draws no checkbox, which matches FieldRow
        // disabling the toggle there.
        if (ContactEditScreen.isViewOnly(owner) && !ContactEditScreen.isImportMode(owner)) {
            return;
        }
        ImageSprite checkbox = this.checked ? ContactEditScreen.checkboxChecked : ContactEditScreen.checkboxEmpty;
        checkbox.drawAligned(g, x + w - 6, y + h / 2, w - 6, h, 0, 10);
    }
}
