package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The emoji of one tab of the emoji picker in rows of cells, with a cursor
 * moved by the keys. Tab 0 holds the emoji picked last; the other tabs
 * show the glyph blocks of the emoji table.
 */
public final class EmojiGrid extends Widget {

    private static final int CELL = 22;
    private static final int TABS = 6;
    private static final int RECENT_MAX = 30;

    /** The emoji picked last, newest first (Characters). */
    private static final Vector recent = new Vector(RECENT_MAX);

    private final int columns;
    private int tab;
    private char[] cells = new char[0];
    private int cursor;

    public EmojiGrid(long flags, boolean wide) {
        super(flags);
        columns = wide ? 10 : 7;
        select(recent.isEmpty() ? 1 : 0, false);
    }

    public final int getCurrentIndex() {
        return tab;
    }

    /** Shows the tab; moving to it by key puts the cursor on its first emoji. */
    public final void select(int index, boolean byKey) {
        if (index < 0 || index >= TABS) {
            return;
        }
        tab = index;
        cells = loadCells(index);
        if (byKey || cursor >= cells.length) {
            cursor = 0;
        }
        invalidate();
    }

    /** Puts the emoji at the front of the ones picked last. */
    private static void addRecent(char emoji) {
        Character c = new Character(emoji);
        recent.removeElement(c);
        recent.insertElementAt(c, 0);
        if (recent.size() > RECENT_MAX) {
            recent.removeElementAt(RECENT_MAX);
        }
    }

    private static char[] loadCells(int index) {
        if (index == 0) {
            char[] result = new char[recent.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = ((Character) recent.elementAt(i)).charValue();
            }
            return result;
        }
        GlyphCache2 table = LinkTextItem.getEmojiTable();
        // tabs 1 to 4 show one block each, the last tab all the other blocks
        int first = index - 1;
        int last = index == TABS - 1 ? table.blocks.length - 1 : first;
        Vector chars = new Vector();
        for (int b = first; b <= last; b++) {
            GlyphBlock block = table.blocks[b];
            try {
                if (!block.ensureLoaded()) {
                    continue;
                }
            } catch (Throwable t) {
                AppUtils.logEntry(-1306584206174411063L, new Object[]{String.valueOf(b), t});
                continue;
            }
            for (int g = 0; g < block.getGlyphCount(); g++) {
                chars.addElement(new Character((char) (0xE000 + 1 + b * table.blockSize + g)));
            }
        }
        char[] result = new char[chars.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Character) chars.elementAt(i)).charValue();
        }
        return result;
    }

    public final void layoutContent(int maxWidth, int maxHeight) {
        int rows = (cells.length + columns - 1) / columns;
        setSize(Math.min(columns * CELL, maxWidth), Math.min(Math.max(rows, 1) * CELL, maxHeight));
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        int inset = (CELL - LinkTextItem.getEmojiTable().cellSize) / 2;
        for (int i = 0; i < cells.length; i++) {
            int cx = x + (i % columns) * CELL;
            int cy = y + (i / columns) * CELL;
            if (cy >= y + height) {
                break;
            }
            if (i == cursor && hasFocus()) {
                g.setColor(0xC5E5F5);
                g.fillRect(cx, cy, CELL, CELL);
            }
            LinkTextItem.drawGlyph(g, null, cells[i], cx + inset, cy + inset);
        }
    }

    public final boolean handleKey(int key) {
        int next;
        switch (key) {
        case 1:
            next = cursor - columns;
            break;
        case 6:
            next = cursor + columns;
            break;
        case 2:
            next = cursor % columns == 0 ? -1 : cursor - 1;
            break;
        case 5:
            next = cursor % columns == columns - 1 ? -1 : cursor + 1;
            break;
        case 8:
            if (cursor < cells.length) {
                addRecent(cells[cursor]);
            }
            return false;
        default:
            return false;
        }
        if (next < 0 || next >= cells.length) {
            return false;
        }
        cursor = next;
        repaint();
        return true;
    }
}
