/*
 * Draws a row through a wrapped renderer and adds a checkbox icon on the trailing side, empty or
 * green by the checked flag. Hit tests and filter matching go to the wrapped renderer when it
 * supports them, and fail otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem implements SearchableItemRenderer, ItemRenderer, HitTestRenderer {
    private static ImageSprite emptyBox = new ImageSprite("/565-checkbox-empty.png");
    private static ImageSprite greenBox = new ImageSprite("/565-checkbox-green.png");
    private SelectableRenderer inner;
    private boolean checked;
    private boolean hideIcon;

    public CheckBoxItem(SelectableRenderer inner, boolean checked, boolean hideIcon) {
        this.inner = inner;
        this.checked = checked;
        this.hideIcon = hideIcon;
    }

    public final void paint(Graphics graphics, int x, int y, int w, int h, boolean selected) {
        // The selection background is painted first, over the full width, so the text and icon sit
        // on top of it.
        this.inner.paintSelected(graphics, x, y, w, h, selected);
        ImageSprite icon = this.checked ? greenBox : emptyBox;
        // Room for the icon plus 5 and 9 px of padding: a 16 px icon reserves 30 px. The room is
        // kept even when hideIcon is set.
        int iconWidth = icon.getWidth() + 5 + 9;
        if (!DeviceInfo2.isRtlLanguage()) {
            this.inner.paint(graphics, x, y, w - iconWidth, h, selected);
            if (!this.hideIcon) {
                icon.drawAligned(graphics, w + x - 9, y + h / 2, w - 9, h, 0, 10);
            }
        } else {
            // In right-to-left languages the icon sits 9 px in from the left edge, and the text
            // moves right by the reserved room.
            if (!this.hideIcon) {
                icon.drawAligned(graphics, x + 9, y + h / 2, w - 9, h, 0, 6);
            }
            this.inner.paint(graphics, x + iconWidth, y, w - iconWidth, h, selected);
        }
    }

    public final Object hitTest(int x, int y, int state, EventMask mask) {
        if (!(this.inner instanceof HitTestRenderer)) {
            return null;
        }
        return ((HitTestRenderer)this.inner).hitTest(x, y, state, mask);
    }

    public final boolean matchesFilter(String filter) {
        if (!(this.inner instanceof SearchableItemRenderer)) {
            return false;
        }
        return ((SearchableItemRenderer)this.inner).matchesFilter(filter);
    }
}
