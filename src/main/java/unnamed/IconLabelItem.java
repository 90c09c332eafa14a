/*
 * Text row with an icon on the trailing side, or on the left in right-to-left languages. The icon
 * is deleteAccountIcon until setIcon replaces it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IconLabelItem extends TextItem {
    private ImageSprite icon = ImageAssets.deleteAccountIcon;

    public IconLabelItem(String title, String desc, String footer, boolean flag, String font, Screen canvas) {
        super(title, desc, footer, flag, font, canvas);
    }

    public final void setIcon(ImageSprite icon) {
        this.icon = icon;
    }

    public final void paint(Graphics gfx, int x, int y, int width, int height, boolean bold) {
        if (!DeviceInfo2.isRtlLanguage()) {
            // The text loses the icon width plus 10 px, so a 20 px icon leaves width minus 30. The
            // icon sits 5 px inside the edge.
            super.paint(gfx, x, y, width - (icon.getWidth() + 10), height, bold);
            icon.drawAligned(gfx, width + x - 5, y + height / 2, width - 5, height, 0, 10);
        } else {
            icon.drawAligned(gfx, x + 5, y + height / 2, width - 5, height, 0, 6);
            int iconSpace;
            int pad = (iconSpace = icon.getWidth() + 10) + x;
            int w = width - iconSpace;
            super.paint(gfx, pad, y, w, height, bold);
        }
    }
}
