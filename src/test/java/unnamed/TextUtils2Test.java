package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextUtils2Test {
    private static Font font;

    @BeforeClass
    public static void device() throws Exception {
        TestDevice.install();
        font = TextUtils2.plainFont;
    }

    private static String joined(Vector lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            b.append(lines.elementAt(i));
        }
        return b.toString();
    }

    private static void assertLinesFit(Vector lines, int width) {
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line + " wider than " + width, font.stringWidth(line) <= width);
        }
    }

    @Test
    public void wrapsAtSpacesAndNewlinesDroppingTheSpaceThatDoesNotFit() {
        Vector lines = TextUtils2.wrapText(font, "hello world foo bar", font.stringWidth("hello world"));
        assertEquals("[hello world, foo bar]", lines.toString());

        assertEquals("[one, two]", TextUtils2.wrapText(font, "one\ntwo", 1000).toString());
        assertEquals(0, TextUtils2.wrapText(font, null, 100).size());
    }

    @Test
    public void cutsAWordWiderThanTheLineIntoPiecesThatFit() {
        String word = "abcdefghijklmnopqrstuvwxyz";
        int width = font.stringWidth("abcde");
        Vector lines = TextUtils2.wrapText(font, word, width);
        assertTrue(lines.toString(), lines.size() > 1);
        assertLinesFit(lines, width);
        assertEquals(word, joined(lines));
        // each piece but the last is as long as fits: one more character would not
        for (int i = 0; i < lines.size() - 1; i++) {
            String line = (String) lines.elementAt(i);
            String next = (String) lines.elementAt(i + 1);
            assertTrue(line, font.stringWidth(line + next.charAt(0)) > width);
        }
    }

    @Test
    public void aCharacterWiderThanTheLineGivesNoLines() {
        assertEquals(0, TextUtils2.wrapText(font, "W", 1).size());
    }

    @Test
    public void theLastAllowedLineTakesTheRest() {
        Vector lines = TextUtils2.wrapText(font, "alpha beta gamma delta", font.stringWidth("alpha"), 2, true);
        assertEquals("[alpha, beta gamma delta]", lines.toString());
    }

    @Test
    public void trimsTheLastCharacterAndStripsALeadingBullet() {
        assertEquals("ab", TextUtils2.trimLastCluster("abc"));
        assertEquals("x", TextUtils2.stripBullet("\u2022x"));
        assertEquals("x", TextUtils2.stripBullet("\u200F\u2022x"));
        assertEquals("x\u2022", TextUtils2.stripBullet("x\u2022"));
    }

    @Test
    public void aLabelFadedAtItsRightEdgeIsDrawnAgainFromItsCache() {
        Graphics g = Image.createImage(120, 30).getGraphics();
        g.setFont(font);
        TextBlock label = new TextBlock("a label longer than its room");   // as TypingIndicator scrolls one
        TextUtils2.drawLabelWithEdges(g, label, 0, 0, 0, 100, 28, 0, false, true);
        LabelCache cache = TextBlock.getCache(label);
        assertNotNull(LabelCache.getRightEdge(cache));
        assertNull(LabelCache.getLeftEdge(cache));
        TextUtils2.drawLabelWithEdges(g, label, 0, 0, 0, 100, 28, 0, false, true);
        assertSame(cache, TextBlock.getCache(label));
    }

    @Test
    public void aWordStartIsJudgedAtTheIndexGiven() {
        assertTrue(TextUtils2.isStartOfWord("a\uE001", 1));
        assertFalse(TextUtils2.isStartOfWord("\uE001a", 1));
    }
}
