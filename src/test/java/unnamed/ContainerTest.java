package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** Container (the program's ScrollPane box) as the screens use it: layout within its bounds, focus and scrolling by keys. */
public class ContainerTest {
    private static final int UP = 1, DOWN = 6;

    @BeforeClass
    public static void device() throws Exception {
        TestDevice.install();
    }

    private static LabelButton button(String label) {
        return new LabelButton(label, new MenuCommand(label, MenuCommand.PRIORITY_12, 0));
    }

    @Test
    public void aColumnPlacesChildrenBelowEachOtherInsideItsPaddingAndMargins() {
        Container column = new Container(4L, true);
        column.setMargins2(2, 3, 4, 5);
        Separator line = new Separator(7, 0);
        line.setMargins(1, 0, 1, 0);
        LabelButton button = button("OK");
        button.setAnchor(Graphics.HCENTER);
        column.add(line);
        column.add(button);

        column.layoutContent(200, 300);

        assertEquals(200, column.getWidth());
        assertEquals(2 + 1 + 7 + 1 + 36 + 4, column.getHeight());
        assertEquals(3, line.getX());
        assertEquals(3, line.getY());
        assertEquals(192, line.getWidth());
        assertEquals(98, button.getWidth());
        assertEquals(3 + (192 - 98) / 2, button.getX());
        assertEquals(2 + 9, button.getY());
    }

    @Test
    public void aFixedColumnCutsTheLastChildToTheRoomLeft() {
        Container column = new Container(0L, true);
        Separator[] lines = { new Separator(7, 0), new Separator(7, 0), new Separator(7, 0) };
        for (int i = 0; i < lines.length; i++) {
            column.add(lines[i]);
        }
        column.layoutContent(50, 20);
        assertEquals(20, column.getHeight());
        assertEquals(6, lines[2].getHeight());
        assertEquals(14, lines[2].getY());
    }

    @Test
    public void aColumnLaidOutFromTheEndPutsTheFirstChildAtTheBottom() {
        Container layers = new Container(40L, true);
        Separator first = new Separator(7, 0);
        Separator second = new Separator(10, 0);
        layers.add(first);
        layers.add(second);
        layers.layoutContent(50, 100);
        assertEquals(100, layers.getHeight());
        assertEquals(93, first.getY());
        assertEquals(83, second.getY());
    }

    @Test
    public void arrowKeysMoveTheFocusAndScrollItIntoView() {
        Container list = new Container(20L, true);
        LabelButton[] rows = new LabelButton[6];
        for (int i = 0; i < rows.length; i++) {
            list.add(rows[i] = button("row " + i));
        }
        list.layoutContent(100, 90);
        assertEquals(216, list.getVirtualHeight());

        assertTrue(list.handleKey(0));
        assertSame(rows[0], list.getFocused());
        assertTrue(rows[0].hasFocus());

        assertTrue(list.handleKey(DOWN));
        assertSame(rows[1], list.getFocused());
        assertFalse(rows[0].hasFocus());
        assertTrue(rows[1].hasFocus());
        assertEquals(0, list.getScrollY());

        assertTrue(list.handleKey(DOWN));
        assertEquals(108 - 90, list.getScrollY());
        assertTrue(list.handleKey(DOWN));
        assertTrue(list.handleKey(DOWN));
        assertTrue(list.handleKey(DOWN));
        assertSame(rows[5], list.getFocused());
        assertEquals(216 - 90, list.getScrollY());
        assertFalse("nothing below the last row", list.handleKey(DOWN));
        assertSame(rows[5], list.getFocused());

        assertTrue(list.handleKey(UP));
        assertSame(rows[4], list.getFocused());
        assertEquals(216 - 90, list.getScrollY());
        for (int i = 0; i < 4; i++) {
            assertTrue(list.handleKey(UP));
        }
        assertSame(rows[0], list.getFocused());
        assertEquals(0, list.getScrollY());
        assertFalse(list.handleKey(UP));
    }

    @Test
    public void arrowKeysScrollContentWithNothingFocusableByAThirdOfTheView() {
        Container page = new Container(20L, true);
        page.add(new Separator(300, 0));
        page.layoutContent(100, 90);
        assertNull(page.getFocused());
        assertTrue(page.handleKey(DOWN));
        assertEquals(30, page.getScrollY());
        for (int i = 0; i < 6; i++) {
            assertTrue(page.handleKey(DOWN));
        }
        assertEquals(300 - 90, page.getScrollY());
        assertFalse(page.handleKey(DOWN));
        assertTrue(page.handleKey(UP));
        assertEquals(300 - 90 - 30, page.getScrollY());
        assertFalse("left and right do not move a column", page.handleKey(5));
    }
}
