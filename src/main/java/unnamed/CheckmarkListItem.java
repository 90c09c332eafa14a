package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A row of a choice list: a label, an optional detail in grey at the end of
 * the row (a country's "+code") and a check mark on the chosen row. The label
 * takes up to maxLines lines.
 */
final class CheckmarkListItem implements ItemRenderer {
    private static final ImageSprite checkIcon = new ImageSprite("/565-check.png");
    private static final Font detailFont = TextUtils2.smallPlainFont;
    private static final int margin = 18;
    private static final int labelColor = 4737352;
    private static final int detailColor = 8027002;
    private static final int separatorColor = 15921906;

    private final String label;
    private final String detail;
    private final boolean showMark;
    private final boolean checked;
    private final Font font;
    private final int maxLines;

    CheckmarkListItem(String label, String detail, boolean checked, Font font) {
        this(label, detail, true, checked, font, 1);
    }

    /**
     * @param showMark false for a list in which no row is chosen: no room is kept for the mark
     * @param maxLines the lines the label may take
     */
    CheckmarkListItem(String label, String detail, boolean showMark, boolean checked, Font font, int maxLines) {
        this.label = label;
        this.detail = detail;
        this.showMark = showMark;
        this.checked = checked;
        this.font = font;
        this.maxLines = Math.max(maxLines, 1);
    }

    public final void paint(Graphics g, int x, int y, int w, int h, boolean selected) {
        if (selected) {
            ImageAssets.activeGradientImage.draw(g, x, y, w, h);
        }
        boolean rtl = DeviceInfo2.isRtlLanguage();

        int markWidth = this.showMark ? checkIcon.getWidth() + margin : 0;
        if (this.showMark && this.checked) {
            if (rtl) {
                checkIcon.drawAligned(g, x + margin, y + h / 2, w - margin, h, 0, Graphics.LEFT | Graphics.VCENTER);
            } else {
                checkIcon.drawAligned(g, x + w - margin, y + h / 2, w - margin, h, 0, Graphics.RIGHT | Graphics.VCENTER);
            }
        }

        int detailWidth = 0;
        if (this.detail != null) {
            detailWidth = detailFont.stringWidth(this.detail) + margin / 2;
            g.setFont(detailFont);
            g.setColor(detailColor);
            int detailY = y + (h - detailFont.getHeight()) / 2;
            if (rtl) {
                g.drawString(this.detail, x + markWidth + margin / 2, detailY, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(this.detail, x + w - markWidth - margin / 2, detailY, Graphics.RIGHT | Graphics.TOP);
            }
        }

        int textWidth = Math.max(w - margin - markWidth - detailWidth, 0);
        Vector lines = TextUtils2.wrapText(this.font, this.label, textWidth, this.maxLines, false);
        int lineHeight = this.font.getHeight();
        int top = y + Math.max((h - lineHeight * lines.size()) / 2, 0);
        int left = rtl ? x + markWidth + detailWidth : x + margin;
        g.setFont(this.font);
        g.setColor(labelColor);
        for (int i = 0; i < lines.size(); i++) {
            TextUtils2.drawLabel(g, new TextBlock((String) lines.elementAt(i)), left, top + i * lineHeight, textWidth,
                    Graphics.TOP | (rtl ? Graphics.RIGHT : Graphics.LEFT));
        }

        g.setColor(separatorColor);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }
}
