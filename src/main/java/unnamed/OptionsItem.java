/*
 * Renders one row of the options menu: an optional icon, a text label, a key hint in a circle and
 * a two-line separator, mirrored for right-to-left languages. The row is told whether it is first
 * or last and whether it is selected. Those flags decide whether the selection background
 * stretches over the neighbouring separators and whether a separator is drawn. The clip is
 * narrowed to the row for painting and restored afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OptionsItem implements ItemRenderer {
    private MenuCommand source;
    private boolean first;
    private boolean last;
    private TextBlock textLines;
    private boolean showIcon;
    private Character keyChar;
    private static Font titleFont;
    private static Font labelFont;

    public OptionsItem(MenuCommand source, Character keyChar, boolean first, boolean last, boolean showIcon) {
        this.source = source;
        this.keyChar = keyChar;
        this.first = first;
        this.last = last;
        this.showIcon = showIcon;
        this.textLines = source.label != null ? new TextBlock(source.label) : null;
    }

    private static final int[] separator = new int[] {0xE1E2E3, 0xF9F9F9};
    private static final int separatorLen = separator.length;

    public final void paint(Graphics g, int x, int y, int w, int h, boolean selected) {
        Bounds clip = GraphicsClipUtil.clipToRect(g, x, y, w, h);
        // The last row has no separator, so its content gets the full height; every other row
        // loses the two separator lines.
        int contentH = last ? h : h - separatorLen;
        
        if (selected) {
            int selY = y;
            int selH = contentH;
            
            // The selection background extends by the sprite's insets over the separators above
            // and below, except at the ends of the list.
            if (!first) {
                selY -= selectedBackground.getTopInset();
                selH += selectedBackground.getTopInset();
            }
            if (!last) {
                selH += selectedBackground.getBottomInset();
            }
            
            selectedBackground.draw(g, x, selY, w, selH);
        }

        int iconOffset = 0;

        int iconX;
        int align;
        if (DeviceInfo2.isRtlLanguage()) {
            iconX = x + w - 26 - 11;
            // 24 is Graphics.TOP|RIGHT, so right-to-left text is anchored at its right edge.
            align = 24;
        } else {
            iconX = x + 11;
            align = 0;
        }

        if (showIcon) {
            if (source.icon != null) {
                source.icon.drawAligned(g, iconX, y + contentH / 2, 26, contentH, 0, 6);
            }
            // Once icons are shown, text shifts 34 pixels even in rows without an icon of their
            // own, which keeps the columns aligned.
            iconOffset = 34;
        }

        int textY = y + contentH / 2 - g.getFont().getHeight() / 2;

        // 38 pixels are kept for the key hint. For example, w=240 with icons gives
        // 240-11-34-38=157.
        int textW = w - 11 - iconOffset - 38;
        int textX;
        
        if (DeviceInfo2.isRtlLanguage()) {
            textX = x + w - 11 - iconOffset;
        } else {
            textX = iconX + iconOffset;
        }

        g.setColor(0x4A4B4D);
        g.setFont(titleFont);
        if (textLines != null) {
            TextUtils2.drawLabel(g, textLines, textX, textY, textW, align);
        }

        // The key hint appears only when Widget.hasOneKeyBack is false and the row has a key
        // character. OptionsList gives key characters only to the first twelve rows.
        if (!Widget.hasOneKeyBack && keyChar != null) {
            int circleX;
            int indicatorX;
            int indicatorAlign;
            
            if (DeviceInfo2.isRtlLanguage()) {
                circleX = x + 17;
                indicatorAlign = 0;
                indicatorX = circleX - 6;
            } else {
                circleX = x + w - 17;
                indicatorAlign = 24;
                indicatorX = circleX + 6;
            }
            
            circleIcon.drawAligned(g, indicatorX, textY, circleIcon.getWidth(), circleIcon.getHeight(), 0, indicatorAlign);
            g.setColor(selected ? 0x2B84BC : 0xD1D2D3);
            g.setFont(labelFont);
            g.drawString(keyChar.toString(), circleX, textY, indicatorAlign);
        }

        if (!last) {
            int lineY = y + contentH;
            for (int i = 0; i < separatorLen; i++) {
                g.setColor(separator[i]);
                g.drawLine(x, lineY + i, x + w, lineY + i);
            }
        }

        GraphicsClipUtil.setClip(g, clip);
    }

    static {
        titleFont = TextUtils2.smallPlainFont;
        labelFont = TextUtils2.smallPlainFont;
    }

    private static ImageSprite selectedBackground = new ImageSprite("/565-options-background-selected.png", 3, 3, 3, 3);
    private static ImageSprite circleIcon = new ImageSprite("/565-options-circle.png");
}
