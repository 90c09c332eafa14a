/*
 * Shows text as wrapped lines in which URLs become underlined, selectable links, with horizontal
 * scrolling and emoji drawn from a shared glyph table. setText stores the text and drops the
 * layout. parseLinks finds the URLs and must run before layoutContent for links to be matched.
 * layoutContent wraps the text, has a LinkMatcher cut each line into TextSegments and measures the
 * lines. paint draws the lines inside the clip and records each drawn segment's bounds, which
 * handleEvent tests to choose the selected link; emoji are preloaded in batches and decoded on
 * demand by drawGlyphAt.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LinkTextItem
    extends Widget
    implements Relayoutable
{
    /**
     * Built on first use by getEmojiTable and shared by every instance; its cache holds decoded
     * glyphs, with an empty array marking a character that could not be drawn.
     */
    private static GlyphCache2 emojiTable = null;
    private static ImageSprite bulletImage = new ImageSprite("/565-bullet.png");
    /**
     * Horizontal offset subtracted from each line's start; clampScroll keeps it between 0 and the
     * overflow, mirrored to negative offsets for right-to-left text.
     */
    private int scrollX;
    private String text;
    /**
     * Null until laid out. wrapText fills it with one String per line, and layoutContent then
     * replaces each entry with a Vector of TextSegments, the form that paint and invalidateLayout
     * read.
     */
    private Vector lines;
    /**
     * Widest line width of the last layout, in pixels; it drives the scroll range and the item's
     * width.
     */
    private int contentWidth;
    private int[] lineWidths;
    /**
     * Null means the text has not been parsed. An empty vector means it was parsed and had no
     * URLs, which also turns off the all-link styling in layoutContent.
     */
    private Vector links;
    /**
     * Link whose segment was last hit in handleEvent; while the item has focus, paint fills that
     * link's runs with selectionColor.
     */
    private LinkTarget selectedLink;
    /**
     * Passed to wrapText as an absolute value; a negative value also makes clampToContent reserve
     * height for at least that many lines.
     */
    private int maxLines;
    private Font font;
    /**
     * Despite the name, this is the current font with underline added, created lazily for link
     * runs and reset by setFont.
     */
    private Font boldFont;
    private int textColor;
    private int linkColor;
    private int focusedLinkColor;
    private int selectionColor;
    private boolean ellipsis;
    private boolean wordWrap;
    /**
     * Added to every line's height; a negative value shrinks each line and adds its magnitude once
     * below the text instead.
     */
    private int paddingTop;
    /**
     * Room beside each line for a bullet: left of it, or right of it for right-to-left text.
     */
    private int indent;
    /**
     * Width of the last completed layout; -1 forces layoutContent to wrap again.
     */
    private int cachedScroll;
    /**
     * Set by layoutContent when the item has commands but no parsed links, so that all text is
     * drawn as one link.
     */
    private boolean useBoldFont;
    private boolean rightToLeft;
    protected boolean highlighted;

    private CacheOwner glyphPainter;

    public static GlyphCache2 getEmojiTable()
    {
        if (emojiTable != null)
            return emojiTable;
        emojiTable = new GlyphCache2(
            new GlyphBlock[]{new GlyphBlock("4444-e0-16"),
                new GlyphBlock("4444-e1-16"),
                new GlyphBlock("4444-e2-16"),
                new GlyphBlock("4444-e3-16"),
                new GlyphBlock("4444-e4-16"),
                new GlyphBlock("4444-e5-16"),
                new GlyphBlock("4444-e6-16"),
                new GlyphBlock("4444-e7-16"),
                new GlyphBlock("4444-e8-16"),
                new GlyphBlock("4444-e9-16"),
                new GlyphBlock("4444-ea-16"),
                new GlyphBlock(null),
                new GlyphBlock("4444-ec-16"),
                new GlyphBlock("4444-ed-16")},
            16, 2, 256);
        return emojiTable;
    }

    /**
     * Leaves text and font unset; setFont must be called before layout or paint, since both read
     * the font's height.
     */
    public LinkTextItem(int flags)
    {
        super(flags);
        this.boldFont = null;
        this.linkColor = 0xff0000ff;
        this.focusedLinkColor = 0xffffffff;
        this.selectionColor = 0xff2e90e3;
        this.wordWrap = true;
        this.maxLines = 0;
        this.ellipsis = false;
        this.paddingTop = 0;
        this.indent = 0;
        this.scrollX = 0;
        this.selectedLink = null;
        this.rightToLeft = false;
        this.highlighted = false;
        this.glyphPainter = null;
    }

    public LinkTextItem(
        String value)
    {
        this(value, TextUtils2.plainFont);
    }

    public LinkTextItem(
        String value,
        Font font)
    {
        this(value, font, 0);
    }

    public LinkTextItem(
        String value,
        Font font,
        int color)
    {
        this(value, font, color, 0);
    }

    public LinkTextItem(
        String value,
        Font font,
        int color,
        int flags)
    {
        super(flags);
        this.boldFont = null;
        this.linkColor = 0xff0000ff;
        this.focusedLinkColor = 0xffffffff;
        this.selectionColor = 0xff2e90e3;
        this.wordWrap = true;
        this.maxLines = 0;
        this.ellipsis = false;
        this.paddingTop = 0;
        this.indent = 0;
        this.scrollX = 0;
        this.selectedLink = null;
        this.rightToLeft = false;
        this.highlighted = false;
        this.glyphPainter = null;

        setText(value);
        setFont(font);
        // A colour of 0 goes through the opacity rule in setColor and becomes opaque black,
        // 0xff000000.
        setColor(color);
    }

    /**
     * Does its work only on the first call after setText: it replaces the null list with a new
     * one, so later calls return false at once. It returns true only on that first call, and only
     * when a URL was found; text without '://' is left with an empty list.
     */
    public final boolean parseLinks()
    {
        String value = this.text;

        if (this.links == null && value != null) {
            this.links = new Vector();
            this.selectedLink = null;

            if (value.indexOf("://") != -1) {
                LinkScanner.extractLinks(value, this.links);
                return this.links.size() != 0;
            }
        }
        return false;
    }

    public final String getSelectedLink()
    {
        return (this.selectedLink != null) ? this.selectedLink.url : null;
    }

    /**
     * Runs parseLinks first, so it returns null only for null text and an empty array when no URL
     * was found.
     */
    public final String[] getLinkUrls()
    {
        parseLinks();

        if (this.links == null)
            return null;

        int count = this.links.size();
        String[] result = new String[count];

        for (int i = 0; i < count; i++)
            result[i] = ((LinkTarget) this.links.elementAt(i)).url;

        return result;
    }

    /**
     * Setting equal text changes nothing and keeps links, selection and layout. A real change
     * drops the layout, the links and the last layout width, so the next layoutContent wraps from
     * scratch.
     */
    public synchronized final void setText(String value)
    {
        boolean changed = AppUtils.stringsDiffer(this.text, value);

        if (!changed)
            return;

        this.text = value;
        this.lines = null;
        this.lineWidths = null;
        this.links = null;
        this.cachedScroll = -1;
        // Direction comes from the start of the new text and decides the scroll range, the bullet
        // side and the order in which segments are drawn.
        this.rightToLeft = TextUtils2.startsWithRtl(value);
    }

    public final String getText()
    {
        return this.text;
    }

    public final boolean isRightToLeft()
    {
        return this.rightToLeft;
    }

    public final void setScrollX(int scroll)
    {
        this.scrollX = scroll;
    }

    public final void disableWordWrap()
    {
        this.wordWrap = false;
    }

    public synchronized final void setMaxLines(
        int max)
    {
        this.maxLines = max;
        // Discards the current lines so the next layout wraps again under the new limit.
        this.lines = null;
        this.lineWidths = null;
        this.cachedScroll = -1;
    }

    /**
     * The argument is ignored. The value -1 reaches wrapText as a limit of 1 and makes
     * clampToContent keep room for at least one line.
     */
    public synchronized final void setUnlimitedLines(
        int ignored)
    {
        this.maxLines = -1;
        this.lines = null;
        this.lineWidths = null;
        this.cachedScroll = -1;
    }

    public final void setPaddingTop(
        int padding)
    {
        this.paddingTop = padding;
    }

    public final int getPaddingTop()
    {
        return Math.max(this.paddingTop, 0);
    }

    /** A negative top padding is room below the text. */
    public final int getPaddingBottom()
    {
        return Math.max(-this.paddingTop, 0);
    }

    /**
     * The argument is ignored. Line height becomes 21 px for any font: a 24 px font gives padding
     * -3, so lines are 21 high with 3 px left below the text.
     */
    public final void adjustPaddingTop(
        int ignored)
    {
        this.paddingTop = 21 - this.font.getHeight();
    }

    /**
     * The argument is ignored. Reserves 12 px beside each line, where paint draws a bullet for
     * lines that start with one.
     */
    public final void setDefaultIndent(
        int ignored)
    {
        this.indent = 12;
    }

    /**
     * A colour with zero alpha is made opaque, e.g. 0x336699 becomes 0xff336699, so a fully
     * transparent colour cannot be set.
     */
    public final void setColor(int color)
    {
        if ((color & 0xff000000) == 0)
            color |= 0xff000000;
        this.textColor = color;
    }

    public final void setLinkColors(
        int normal,
        int focused,
        int selection)
    {
        // Each colour gets the same opacity rule as setColor.
        if ((normal & 0xff000000) == 0)
            normal |= 0xff000000;
        if ((focused & 0xff000000) == 0)
            focused |= 0xff000000;
        if ((selection & 0xff000000) == 0)
            selection |= 0xff000000;

        this.linkColor = normal;
        this.focusedLinkColor = focused;
        this.selectionColor = selection;
    }

    public final void setFont(Font font)
    {
        this.font = font;
        this.boldFont = null;
    }

    public final void setEllipsis(boolean enabled)
    {
        this.ellipsis = enabled;
    }

    /**
     * Font height plus paddingTop; e.g. an 18 px font with padding -3 gives 15 px lines.
     */
    public final int getLineHeight()
    {
        return this.font.getHeight() + this.paddingTop;
    }

    /**
     * Created once per item and passed to drawGlyphAt, which makes it an owner of any fallback
     * sprite sheet it loads.
     */
    private CacheOwner getGlyphPainter()
    {
        if (this.glyphPainter == null)
            this.glyphPainter = new CacheOwner(this);
        return this.glyphPainter;
    }

    public final boolean requestFocus(int direction)
    {
        // On gesture devices, focus with direction 0 is refused unless a link is already selected.
        if (hasGestures && direction == 0) {
            if (this.selectedLink == null)
                return false;
        }
        return super.requestFocus(direction);
    }

    public final void onTraverseOut(boolean backward)
    {
        // Leaving forward clears the selection; leaving backward keeps it.
        if (!backward)
            this.selectedLink = null;

        super.onTraverseOut(backward);
    }

    public final Object handleEvent(
        int x,
        int y,
        int event,
        EventMask mask)
    {
        if (this.links != null) {
            // The selection is recomputed on every event, and when several segments contain the
            // point the last one checked wins. Bounds come from the last paint, so segments not
            // drawn there have null bounds and cannot be hit.
            this.selectedLink = null;

            int linkCount = (this.links != null) ? this.links.size() : 0;

            for (int l = 0; l < linkCount; l++) {
                LinkTarget target = (LinkTarget) this.links.elementAt(l);
                Vector segs = target.segments;
                int segCount = segs.size();

                for (int s = 0; s < segCount; s++) {
                    TextSegment seg = (TextSegment) segs.elementAt(s);
                    Bounds bounds = seg.bounds;

                    if (bounds != null && bounds.contains(x, y))
                        this.selectedLink = target;
                }
            }

            // Events 1 and 2 reach the base class only when they land on a link; anywhere else
            // they end here with null.
            if (event == 2 || event == 1) {
                if (this.selectedLink != null)
                    return super.handleEvent(x, y, event, mask);
                return null;
            }
        }

        Object parent = super.handleEvent(x, y, event, mask);

        if (parent != null) {
            return parent;
        }
        else if (event == 3 && hasEventFlag(16L)) {
            PointerEvent drag = (PointerEvent) mask;
            int delta = clampScroll(drag.pointX);

            if (delta != 0) {
                drag.pointY = 0;
                return this;
            }
        }
        return null;
    }

    public final boolean handleInput(
        int primary,
        int secondary,
        EventFlags ignored)
    {
        // Moves the scroll by the clamped amount, returning false when no movement is possible in
        // that direction.
        int delta = clampScroll(primary);

        if (delta == 0)
            return false;

        this.scrollX += delta;
        return true;
    }

    /**
     * Returns the part of delta that keeps scrollX inside the allowed range, not the new position.
     * E.g. content 300 px in a 200 px item, scrollX 90, delta 30: the limit is 100, so it returns
     * 10.
     */
    private int clampScroll(
        int delta)
    {
        int maxScroll = this.contentWidth - getWidth();
        int min = 0;
        int max = maxScroll;

        if (this.rightToLeft) {
            min = -maxScroll;
            max = 0;
        }

        int next = Math.max(min, Math.min(max, this.scrollX + delta));
        return next - this.scrollX;
    }

    public final boolean canScroll()
    {
        // An overflow of 10 px or less does not count as scrollable.
        return (this.contentWidth - getWidth()) > 10;
    }

    public synchronized void paint(
        Graphics g,
        int clipX,
        int clipY,
        int clipW,
        int clipH)
    {
        Bounds saved = GraphicsClipUtil.clipToRect(g, clipX, clipY, clipW, clipH);
        Bounds clip = GraphicsClipUtil.getClip(g);
        int w = getWidth();
        int h = getHeight();

        // Nothing is drawn before a layout; the event is logged with the text, and the clip is
        // restored.
        if (this.lines == null) {
            AppUtils.logEntry(1985826870727376142L,
                new Object[]{
                    new StringBuffer()
                        .append(this.text)
                        .toString()});
            GraphicsClipUtil.setClip(g, saved);
            return;
        }

        int anchor = getAnchor();
        int lineCount = this.lines.size();
        int lineHeight = getLineHeight();
        int baseline = TextUtils2.getBaseline(this.font);
        int totalHeight = lineCount * lineHeight;
        int originY = clipY;
        int px = clipX;
        int right = px + w;
        // Bottom padding from a negative paddingTop counts in the block height used for vertical
        // anchoring.
        int pad = Math.max(-this.paddingTop, 0);

        totalHeight += pad;

        // Anchor bit 2 centres the block vertically and bit 32 aligns it to the bottom; otherwise
        // it sits at the top. E.g. height 100 with 3 lines of 20 gives originY + 50 - 30, which is
        // 20 below the clip top.
        if ((anchor & 2) != 0)
            originY += (h / 2) - (totalHeight / 2);
        else if ((anchor & 32) != 0)
            originY += h - totalHeight;

        int heightLimit = 0;
        int widthLimit = 0;
        Screen screen = this.getScreen();

        // Screen size bounds which lines and widths count as on screen; that decides what gets
        // preloaded and which text caches are kept.
        if (screen != null) {
            heightLimit = screen.getHeight();
            widthLimit = screen.getWidth();
        }

        GlyphCache2 table = getEmojiTable();
        // Emoji positions are shifted from the text baseline by the table's depth less its cell
        // size.
        int glyphLift = table.depth - table.cellSize;
        // Lines that meet the clip are drawn; lines within the screen height get their glyphs
        // preloaded and keep their caches.
        int firstVisible = (clip.y - originY) / lineHeight;
        int lastVisible = ((clip.y + clip.height) - originY) / lineHeight;
        int firstCached = (-originY) / lineHeight;
        int lastCached = (heightLimit - originY) / lineHeight;

        // A failed preload is only logged; glyphs still missing are then decoded one at a time
        // while drawing.
        try {
            if (wordWrap)
                preloadGlyphs(firstCached, lastCached);
        }
        catch (Throwable t) {
            AppUtils.logEntry(-3284114938822050681L,
                new Object[]{t});
        }

        for (int i = 0; i < lineCount; i++) {
            Vector line = (Vector) this.lines.elementAt(i);
            int drawY = originY + (i * lineHeight);
            int textY = drawY + baseline + glyphLift;
            int lineWidth = this.lineWidths[i];
            int cursorX = lineStartX(clipX, w, lineWidth);
            int segCount = line.size();
            boolean visible = (i >= firstVisible) && (i <= lastVisible);
            boolean cached = (i >= firstCached) && (i <= lastCached);

            // An on-screen line outside the clip is skipped untouched, keeping its bounds and
            // caches from an earlier paint.
            if (!visible && cached) {
                continue;
            }

            // A bullet is drawn when stripBullet returns a different String object from the first
            // segment's text. It sits in the indent to the left of the line, or half an indent
            // past the line's end for right-to-left text.
            if (this.indent > 0 && segCount > 0) {
                String firstText =
                    ((TextSegment) line.elementAt(0)).text.text;
                if (firstText
                    != TextUtils2.stripBullet(firstText)) {
                    int bulletX = cursorX - this.indent;

                    if (this.rightToLeft)
                        bulletX =
                            cursorX
                                + lineWidth
                                + (this.indent / 2);

                    bulletImage.drawAligned(
                        g,
                        bulletX,
                        drawY + baseline,
                        this.indent,
                        baseline,
                        0,
                        36);
                }
            }

            // Records whether the line runs past either edge, so that runs near that edge are
            // drawn with a 28 px edge band.
            boolean clipLeft = (cursorX < px);
            boolean clipRight =
                (cursorX + lineWidth) > (px + w);

            for (int j = 0; j < segCount; j++) {
                // Right-to-left lines are drawn from their last segment, so that segment ends up
                // leftmost.
                int index = this.rightToLeft ? (segCount - j - 1) : j;
                TextSegment seg = (TextSegment) line.elementAt(index);
                String value = seg.text.text;

                // Runs on lines outside the clip, and runs past the right edge, lose their bounds
                // so they cannot be hit, and their text caches are also dropped when off screen.
                // cursorX does not advance here, so once one run passes the edge, the rest of the
                // line does too.
                if (!visible || cursorX > right) {
                    seg.bounds = null;

                    if (!cached || cursorX > widthLimit)
                        seg.text.invalidate();

                    continue;
                }
                int color = this.textColor;
                Font drawFont = this.font;
                // With useBoldFont every run is styled as a link. Otherwise only linked runs are,
                // and only when the item has flag 1 or commands.
                boolean link =
                    this.useBoldFont
                        || (seg.link != null
                            && (hasEventFlag(1L)
                                || hasCommands()));
                // Without gestures and with no selection, every link is shown focused while the
                // item has focus.
                boolean focused =
                    hasFocus()
                        && link
                        && ((selectedLink == seg.link)
                            || (selectedLink == null
                                && !hasGestures));

                if (link) {
                    color =
                        focused
                            ? this.focusedLinkColor
                            : this.linkColor;

                    if (this.boldFont == null) {
                        this.boldFont =
                            Font.getFont(
                                this.font.getFace(),
                                this.font.getStyle()
                                    | Font.STYLE_UNDERLINED,
                                this.font.getSize());
                    }

                    drawFont = this.boldFont;
                }
                int measured = seg.text.getWidth(drawFont);
                // Width is cut at the right edge, so neither the hit area nor the selection fill
                // passes it.
                int segWidth = Math.min(measured, right - cursorX);

                // Bounds are stored relative to the clip origin horizontally and to the text
                // block's top vertically.
                seg.bounds =
                    new Bounds(
                        cursorX - clipX,
                        drawY - originY,
                        segWidth,
                        lineHeight);

                if (focused) {
                    DirectUtils.getDirectGraphics(g)
                        .setARGBColor(this.selectionColor);
                    g.fillRect(
                        cursorX,
                        drawY,
                        segWidth,
                        lineHeight);
                }

                DirectUtils.getDirectGraphics(g).setARGBColor(color);
                g.setFont(drawFont);

                // Under word wrap, a run that starts with an emoji character is drawn glyph by
                // glyph at 18 px each, matching the width TextSegment gave it. Right-to-left runs
                // are drawn from their last character.
                if (value.length() > 0
                    && wordWrap
                    && AppUtils.isEmojiPua(value.charAt(0))) {
                    int glyphCount = value.length();

                    for (int k = 0; k < glyphCount; k++) {
                        int glyphIndex =
                            this.rightToLeft
                                ? (glyphCount - k - 1)
                                : k;
                        // Glyphs entirely left of the item are not drawn but still advance the
                        // cursor.
                        if (cursorX + 18 > px) {
                            int fadeL = 0;
                            int fadeR = 0;

                            // Near a clipped edge, the 28 px band next to it is passed as the edge
                            // range; the right-edge test uses the whole run's width, not the
                            // glyph's.
                            if (clipLeft && cursorX < px + 28) {
                                fadeL = px + 28;
                                fadeR = px;
                            }
                            else if (clipRight
                                && cursorX + measured
                                    > px + w - 28) {
                                fadeL = right - 28;
                                fadeR = right;
                            }

                            drawGlyphAt(
                                g,
                                getGlyphPainter(),
                                value.charAt(glyphIndex),
                                cursorX,
                                textY,
                                fadeL,
                                fadeR);
                        }

                        cursorX += 18;
                    }
                }
                else {
                    // Runs wholly left of the item are skipped; otherwise the label is drawn
                    // relative to px, with the item width and the 28 px edge band.
                    if (cursorX + measured > px) {
                        boolean edgeLeft =
                            clipLeft
                                && cursorX < px + 28;
                        boolean edgeRight =
                            clipRight
                                && cursorX + measured
                                    > px + w - 28;

                        TextUtils2
                            .drawLabelWithEdges(
                                g,
                                seg.text,
                                cursorX - px,
                                px,
                                drawY,
                                w,
                                28,
                                0,
                                edgeLeft,
                                edgeRight);
                    }

                    cursorX += measured;
                }
            }
        }

        GraphicsClipUtil.setClip(g, saved);
    }

    /**
     * Returns the x of a line's first run. Bit 1 centres the line, bit 8 right-aligns it, and
     * otherwise it starts after the indent; the scroll offset is subtracted in every case. E.g.
     * origin 0, width 200, centred line of 120 px: 100 - 60 = 40.
     */
    private int lineStartX(
        int origin,
        int width,
        int lineWidth)
    {
        int anchor = getAnchor();
        int anchored;
        int offset;

        if ((anchor & 1) != 0) {
            anchored = origin + (width / 2);
            offset = lineWidth / 2;
        }
        else if ((anchor & 8) != 0) {
            anchored = origin + width;

            // Left-to-right text wider than the item starts at the left edge instead of before it;
            // right-to-left text leaves the indent free on the right for the bullet.
            if (!this.rightToLeft)
                offset = Math.min(getWidth(), lineWidth);
            else
                offset = lineWidth + this.indent;
        }
        else {
            anchored = origin;
            offset = -this.indent;
        }

        return anchored - this.scrollX - offset;
    }

    /**
     * Gathers up to 48 distinct emoji characters from the given lines that the cache does not
     * hold, and loads them in one batch. Characters cached as empty arrays after a failed draw
     * count as held and are not requested again.
     */
    private void preloadGlyphs(
        int firstLine,
        int lastLine)
    {
        int limit = this.lines.size();

        // The range comes from screen positions that may lie beyond the text, so it is clamped to
        // the existing lines.
        if (lastLine >= limit)
            lastLine = limit - 1;
        if (firstLine < 0)
            firstLine = 0;

        GlyphCache2 table = getEmojiTable();
        int missed = 0;
        Hashtable unique = null;
        AppState surface = table.getCache();

        scan: for (int l = firstLine; l <= lastLine; l++) {
            Vector line = (Vector) this.lines.elementAt(l);
            int segCount = line.size();

            for (int s = 0; s < segCount; s++) {
                TextSegment seg = (TextSegment) line.elementAt(s);
                String value = seg.text.text;
                int len = value.length();

                if (len <= 0 || !AppUtils.isEmojiPua(value.charAt(0)))
                    continue;

                for (int c = 0; c < len; c++) {
                    char ch = value.charAt(c);

                    if (surface.getGlyph(ch) != null)
                        continue;

                    Character key = new Character(ch);

                    if (unique == null)
                        unique = new Hashtable();

                    // Hashtable.put returns null only for a new key, so a character repeated on
                    // screen counts once.
                    if (unique.put(key, key) == null) {
                        missed++;

                        if (missed >= 48)
                            break scan;
                    }
                }
            }
        }

        if (missed == 0)
            return;

        char[] keys = new char[missed];
        Enumeration iter = unique.keys();

        // Fills the array from its end, so missed is back at zero once the last key is stored.
        while (iter.hasMoreElements())
            keys[--missed] = (Character) iter.nextElement();

        try {
            BatchLoader.loadGlyphs(table, keys, 0, keys.length);
        }
        catch (Throwable t) {
            AppUtils.logEntry(-3284114938822050681L,
                new Object[]{t});
        }
    }

    /**
     * Returns the smaller of the offered height and the text's height, unless flag 8 keeps the
     * offered height. E.g. maxLines -3 with one line of 20 px gives 60, plus any bottom padding.
     */
    private synchronized int clampToContent(
        int fallback)
    {
        if (hasEventFlag(8L))
            return fallback;

        int lineCount = (this.lines != null) ? this.lines.size() : 0;
        int visible = Math.max(lineCount, -this.maxLines);
        int drawnHeight = visible * getLineHeight();
        int pad = Math.max(-this.paddingTop, 0);

        return Math.min(fallback, drawnHeight + pad);
    }

    public synchronized void layoutContent(
        int width,
        int height)
    {
        // Flag 4 keeps the full offered width; otherwise the item shrinks to its widest line plus
        // the indent.
        boolean preserveWidth = hasEventFlag(4L);

        // Reuses the lines when the width equals the last layout's; when they still fit and the
        // width has not grown past the last one, or there is at most one line; or when the line
        // limit is 1 or less. E.g. laid out at 240 with content 200: width 220 reuses, width 260
        // wraps again unless there is a single line.
        if (this.cachedScroll == width
            || (this.lines != null
                && ((this.contentWidth <= width
                    && (width <= this.cachedScroll || this.lines.size() <= 1))
                    || Math.abs(this.maxLines) <= 1))) {
            setSize(
                preserveWidth ? width : Math.min(width, this.contentWidth + this.indent),
                clampToContent(height));
            return;
        }

        // The indent comes off the wrap width, which never goes below 0.
        int wrapWidth = Math.max(0, width - this.indent);

        // All text is drawn as a link in this case, so wrapping must measure with the underlined
        // font.
        this.useBoldFont = hasCommands() && this.links == null;

        Font activeFont = this.font;

        if (this.useBoldFont) {
            if (this.boldFont == null) {
                this.boldFont = Font.getFont(
                    this.font.getFace(),
                    this.font.getStyle() | Font.STYLE_UNDERLINED,
                    this.font.getSize());
            }
            activeFont = this.boldFont;
        }

        String value = this.text;

        // Emoji are normalised only under word wrap, the mode in which segments treat them as 18
        // px glyphs.
        if (this.wordWrap)
            value = TextUtils2.normalizeEmoji(value);

        this.lines = TextUtils2.wrapText(
            activeFont,
            value,
            wrapWidth,
            Math.abs(this.maxLines),
            this.wordWrap);

        // One matcher serves all lines in order, so a URL broken by wrapping continues on the next
        // line.
        LinkMatcher matcher = null;
        if (this.links != null && this.links.size() != 0)
            matcher = new LinkMatcher(this, this.links);

        int lineCount = this.lines.size();
        this.contentWidth = 0;
        this.lineWidths = new int[lineCount];

        for (int i = 0; i < lineCount; i++) {
            String line = (String) this.lines.elementAt(i);
            Vector segments = new Vector(1);

            if (matcher != null)
                line = matcher.matchLinks(line, activeFont, segments);

            // Text left over by the matcher is split into words, or kept whole without word wrap.
            if (line.length() != 0) {
                if (this.wordWrap)
                    TextUtils2.splitWords(line, segments);
                else
                    segments.addElement(line);
            }

            this.lines.setElementAt(segments, i);

            int renderedWidth = 0;
            int segCount = segments.size();

            for (int j = 0; j < segCount; j++) {
                Object raw = segments.elementAt(j);
                TextSegment seg;

                // Plain strings become unlinked segments; linked ones were already built by the
                // matcher.
                if (raw instanceof String) {
                    seg = new TextSegment(this, (String) raw, activeFont, null);
                    segments.setElementAt(seg, j);
                }
                else {
                    seg = (TextSegment) raw;
                }

                // Widths are summed with the layout font, while paint measures linked runs with
                // the underlined font.
                renderedWidth += seg.text.getWidth(activeFont);
            }

            this.contentWidth = Math.max(this.contentWidth, renderedWidth);
            this.lineWidths[i] = renderedWidth;
        }

        setSize(
            preserveWidth ? width : Math.min(width, this.contentWidth + this.indent),
            clampToContent(height));
        // Stored only once every line is converted; the reuse test above compares against it.
        this.cachedScroll = width;
    }

    /** Shows the given text block as the only line, for a subclass that lays out its own text; null shows nothing. */
    protected synchronized final void setBlock(TextBlock block)
    {
        this.text = (block != null) ? block.text : null;
        this.links = null;
        this.selectedLink = null;
        // The block becomes a ready single-line layout, so paint works without layoutContent. With
        // cachedScroll at -1 and one line, a later layout keeps it if it fits the width, and
        // otherwise wraps the block's text.
        this.lines = new Vector(1);
        this.contentWidth = 0;
        this.cachedScroll = -1;

        if (block == null || block.text == null) {
            // An empty layout with no lines; rightToLeft keeps its previous value.
            this.lineWidths = new int[0];
            return;
        }

        Vector segments = new Vector(1);
        segments.addElement(new TextSegment(this, block.text, this.font, null));
        this.lines.addElement(segments);
        this.contentWidth = block.getWidth(this.font);
        this.lineWidths = new int[] { this.contentWidth };
        this.rightToLeft = TextUtils2.startsWithRtl(block.text);
    }

    public final void invalidateLayout()
    {
        // Calls invalidate on every segment's text block, keeping lines and widths; before a
        // layout it does nothing.
        if (this.lines == null)
            return;

        int lines = this.lines.size();

        for (int i = 0; i < lines; i++) {
            Vector line = (Vector) this.lines.elementAt(i);
            int segments = line.size();

            for (int j = 0; j < segments; j++) {
                TextSegment seg = (TextSegment) line.elementAt(j);
                seg.text.invalidate();
            }
        }
    }

    public static void drawGlyph(
        Graphics g,
        CacheOwner owner,
        char ch,
        int posX,
        int posY)
    {
        // Draws one emoji with no edge band.
        drawGlyphAt(g, owner, ch, posX, posY, 0, 0);
    }

    /**
     * Scratch space for one glyph shared by all items. The cached array is copied here before
     * drawing so the cache entry itself never reaches fadeEdgesShort; its size requires a cell of
     * at most 16 px.
     */
    private static short[] _pixelBuffer = new short[16 * 16];

    /**
     * Draws one emoji at posX, posY, decoding it on a cache miss. Failures that may pass are
     * logged and return without caching, so the next draw tries again. A character with no block
     * or no pixel data is cached as an empty array and drawn as a placeholder character from then
     * on.
     */
    private static void drawGlyphAt(
        Graphics g,
        CacheOwner owner,
        char ch,
        int posX,
        int posY,
        int edgeLeft,
        int edgeRight)
    {
        GlyphCache2 table = getEmojiTable();
        int cellSize = table.cellSize;
        int stepX = cellSize;
        AppState cache = table.getCache();
        short[] glyph = cache.getGlyph(ch);

        if (glyph == null) {
            int slot = table.indexOf2(ch);
            GlyphBlock block = table.blockAt(slot);
            // The slot's position within its block gives the column; e.g. slot 35 with 16 cells
            // per block and 16 px cells is column 3, at x 48.
            int col = slot % table.blockSize;
            int srcX = col * cellSize;
            boolean fallback = true;

            try {
                // keeps the IOException handler reachable
                if (false)
                    throw (IOException) null;
                // When the block cannot load its own data, its fallback sprite sheet is read
                // instead.
                if (block != null)
                    fallback = !block.ensureLoaded();
            }
            catch (IOException t) {
                AppUtils.logEntry(-4387041566769827044L,
                    new Object[]{
                        new StringBuffer()
                            .append(block.archiveName)
                            .toString(),
                        t});
                return;
            }
            catch (Throwable t) {
                AppUtils.logEntry(-4094483229844470994L,
                    new Object[]{
                        new StringBuffer()
                            .append(block.archiveName)
                            .toString(),
                        t});
                return;
            }

            if (block == null) {
                glyph = null;
            }
            else if (fallback) {
                ImageSprite art = block.getFallbackImage();
                short[] repack = null;
                int srcWidth = 0;

                if (art != null) {
                    table.trimCache(art);
                    repack = art.loadPixels(26000);
                    srcWidth = art.getWidth();

                    // The sheet gets the painter as an owner, or is attached to the current screen
                    // when the call has no owner.
                    if (owner != null)
                        art.addOwner(owner);
                    else
                        art.attachToCurrentScreen();
                }
                else {
                    g.drawChar('\u25a1', posX, posY, 0);
                }

                if (repack == null)
                    return;

                // A cell beyond the sheet's width has no pixels and is cached as empty.
                if (srcX + cellSize > srcWidth) {
                    glyph = null;
                }
                else {
                    glyph = new short[cellSize * cellSize];

                    // Copies a cell-sized square from the top rows of the sheet, x as row and y as
                    // column; e.g. sheet 256 wide, srcX 48, cell 16: row 2, column 5 reads index
                    // 48 + 5 + 512 = 565.
                    for (int x = 0; x < cellSize; x++) {
                        int srcRow = x;
                        int dstRow = x * cellSize;

                        for (int y = 0; y < cellSize; y++) {
                            glyph[dstRow + y] =
                                repack[srcX + y
                                    + (srcRow * srcWidth)];
                        }
                    }
                }
            }
            else {
                // Otherwise the block supplies encoded image bytes for the column, which are
                // decoded into 4444 ARGB pixels.
                byte[] data = null;

                try {
                    data = block.getGlyph(col);
                }
                catch (IOException t) {
                    AppUtils.logEntry(-2868309882750267866L,
                        new Object[]{
                            new StringBuffer()
                                .append(block.archiveName)
                                .toString(),
                            new StringBuffer()
                                .append(col)
                                .toString(),
                            t});
                    return;
                }
                catch (Throwable t) {
                    AppUtils.logEntry(8937126897345063460L,
                        new Object[]{
                            new StringBuffer()
                                .append(block.archiveName)
                                .toString(),
                            new StringBuffer()
                                .append(col)
                                .toString(),
                            t});
                    // Unexpected read failures are also passed to reportException, besides being
                    // logged.
                    LicenseStore.reportException(
                        false,
                        "ui/read-emoji",
                        t);
                    return;
                }

                Image raw = null;

                if (data == null) {
                    glyph = null;
                }
                else {
                    try {
                        raw =
                            DirectUtils.createImage(
                                data,
                                0,
                                data.length);
                    }
                    catch (Throwable t) {
                        AppUtils.logEntry(6794854538001722931L,
                            new Object[]{
                                new StringBuffer()
                                    .append(block.archiveName)
                                    .toString(),
                                new StringBuffer()
                                    .append(col)
                                    .toString(),
                                t});
                        LicenseStore.reportException(
                            false,
                            "ui/load-image",
                            t);
                        return;
                    }

                    DirectGraphics rawGfx = DirectUtils.getDirectGraphics(raw
                        .getGraphics());

                    glyph = new short[cellSize * cellSize];
                    rawGfx.getPixels(
                        glyph,
                        0,
                        cellSize,
                        0,
                        1,
                        cellSize,
                        cellSize,
                        DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
            }
        }
        // Glyphs found in the cache are stored again too; only a non-empty glyph is drawn, through
        // the shared buffer.
        if (glyph != null && glyph.length != 0) {
            cache.putGlyph(ch, glyph);
            System.arraycopy(
                glyph, 0,
                _pixelBuffer, 0,
                cellSize * cellSize);
            TextUtils2.fadeEdgesShort(
                g,
                _pixelBuffer, 0, stepX,
                posX, posY,
                cellSize, cellSize,
                edgeLeft, edgeRight);
        }
        else {
            // Marks the character as failed, so preloadGlyphs stops requesting it; it is drawn as
            // a placeholder each time.
            cache.putGlyph(ch, new short[0]);
            g.drawChar('\u25a1', posX, posY, 0);
        }
    }
    public final void setHighlighted(boolean value)
    {
        this.highlighted = value;
    }

    /**
     * Lets TextSegment measure emoji runs the same way paint draws them.
     */
    static boolean isWordWrap(LinkTextItem item)
    {
        return item.wordWrap;
    }
}
