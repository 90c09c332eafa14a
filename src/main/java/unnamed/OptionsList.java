/*
 * Presents the children of a ComponentGroup as a list of numbered option rows, listening to the
 * group for additions and removals. Each change marks the list dirty and repaints, and hasMore
 * reports that change once. Row renderers are OptionsItem objects built fresh on each request,
 * with a key character derived from the row position. keyToIndex maps pressed keys back to row
 * positions.
 */
package unnamed;

import java.util.Vector;

public final class OptionsList extends ContactListView implements ListModel, ComponentListener {
    private final ComponentGroup model;
    private final MenuCommand defaultItem;
    private final Vector items = new Vector();
    private boolean savedFocus;
    private boolean focusOverridden;
    /**
     * Counts the items that have an icon; while this is above zero, every row reserves space for
     * an icon.
     */
    private int pressedCount;
    private boolean dirty;

    public OptionsList(ComponentGroup model, MenuCommand defaultItem) {
        this.pressedCount = 0;
        this.dirty = false;
        this.focusOverridden = false;
        
        this.model = model;
        model.addListener(this, true);
        this.defaultItem = defaultItem;
        setBackgroundBorder(backgroundImage);
    }

    /**
     * Must be paired with resumeFocus. While suspended, hasFocus keeps reporting the saved value,
     * so a second suspend keeps the first saved value instead of recording false.
     */
    public final void suspendFocus() {
        this.savedFocus = hasFocus();
        setFocus(false);
        this.focusOverridden = true;
    }

    public final void resumeFocus() {
        setFocus(this.savedFocus);
        this.focusOverridden = false;
    }

    public final boolean hasFocus() {
        return this.focusOverridden ? this.savedFocus : super.hasFocus();
    }

    public final void onItemAdded(MenuCommand item) {
        if (item.icon != null) pressedCount++;
        this.dirty = true;
        repaint();
    }

    public final void onItemRemoved(MenuCommand item) {
        if (item.icon != null) pressedCount--;
        this.dirty = true;
        repaint();
    }

    public final int getRowHeight() {
        return 38;
    }

    public final int getRowCount() {
        return model.children.size();
    }

    public final ItemRenderer getItem(int position) {
        return new OptionsItem(model.getItem(position), indexToKeyChar(position), 
                position == 0, position == model.children.size() - 1, this.pressedCount > 0);
    }

    /**
     * count is clamped to the rows left; for example, 5 rows with start 3 and count 10 give rows 3
     * and 4. start must not exceed the row count, or the Vector capacity turns negative.
     */
    public final Vector getItems(int start, int count) {
        count = Math.min(count, model.children.size() - start);
        Vector items = new Vector(count);
        for (int i = start; i < start + count; i++) {
            items.addElement(getItem(i));
        }
        return items;
    }

    /**
     * Returns true once per batch of changes and clears the flag, so several changes between calls
     * are reported as one.
     */
    public final boolean hasMore() {
        if (this.dirty) {
            this.dirty = false;
            return true;
        }
        return false;
    }

    public final MenuCommand getRowCommand(int position) {
        // Every row shares the same default command.
        return defaultItem;
    }

    public final Vector getRowItems(int index) {
        return null;
    }

    /**
     * Keys 1 to 9 give 0 to 8; 0, * and # give 9, 10 and 11; anything else gives -1. For example,
     * 'R' (82) becomes '1' (49), which is index 0.
     */
    public static int keyToIndex(int code) {
        // Letter keys of a QWERTY keypad stand for the digit, star and pound keys they carry.
        switch (code) {
            case 66: case 98: code = 56; break;
            case 70: case 102: code = 52; break;
            case 71: case 103: code = 53; break;
            case 72: case 104: code = 54; break;
            case 74: case 106: code = 35; break;
            case 77: case 109: code = 48; break;
            case 78: case 110: code = 57; break;
            case 82: case 114: code = 49; break;
            case 84: case 116: code = 50; break;
            case 85: case 117: code = 42; break;
            case 86: case 118: code = 55; break;
            case 89: case 121: code = 51; break;
        }
        
        if (code >= 49 && code <= 57) {
            return code - 49;
        }
        
        switch (code) {
            case 35: return 11;
            case 42: return 10;
            case 48: return 9;
            default: return -1;
        }
    }

    /**
     * Inverse of keyToIndex: index 0 gives '1', and rows from 12 on get no key.
     */
    private static Character indexToKeyChar(int index) {
        if (index <= 8) {
            return new Character((char) (index + 49));
        }
        
        switch (index) {
            case 9: return new Character('0');
            case 10: return new Character('*');
            case 11: return new Character('#');
            default: return null;
        }
    }

    private static ImageSprite backgroundImage = new ImageSprite("/565-options-background.png", 3, 3, 3, 3);
}
