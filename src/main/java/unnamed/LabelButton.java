/*
 * A focusable button widget that draws a blue background sprite, swapped for a second sprite while
 * focused, with a white text label centred over it. Layout sizes the button from the normal
 * sprite. The handler given at construction becomes its default command.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LabelButton extends Widget {
    private LinkTextItem label;

    public LabelButton(String text, MenuCommand actionHandler) {
        this(text, TextUtils2.plainFont, 0, actionHandler);
    }

    private LabelButton(String text, Font font, int style, MenuCommand actionHandler) {
        super(0L);
        // 16777215 is 0xFFFFFF, which makes the label text white.
        this.label = new LinkTextItem(text, font, 16777215);
        if (actionHandler != null) {
            setDefaultCommand(actionHandler);
        }
    }

    private static ImageSprite focusImage = new ImageSprite("/565-button-blue-pressed.png");
    private static ImageSprite normalImage = new ImageSprite("/565-button-blue.png");

    public final void setLabel(String text) {
        this.label.setText(text);
    }

    public final void layoutContent(int width, int height) {
        this.label.layoutContent(width, height);
        // Width is the normal sprite width plus 18, capped at the offered width. Height is the
        // sprite height plus 6.
        setSize(Math.min(width, normalImage.getWidth() + 18), normalImage.getHeight() + 6);
    }

    public final void paint(Graphics g, int x, int y, int w, int h) {
        int imgW, imgH;
        
        if (hasFocus()) {
            imgW = focusImage.getWidth();
            imgH = focusImage.getHeight();
        } else {
            imgW = normalImage.getWidth();
            imgH = normalImage.getHeight();
        }
        
        int lblW = this.label.getWidth();
        int lblH = this.label.getHeight();
        
        int centerX = x + w / 2;
        int centerY = y + h / 2;
        
        // Image and label are both centred in the box but never start left of x or above y. For
        // example, x=0, w=100 and an 80-wide image give imgX=10, while a 120-wide image gives 0.
        int imgX = Math.max(centerX - imgW / 2, x);
        int imgY = Math.max(centerY - imgH / 2, y);
        int lblX = Math.max(centerX - lblW / 2, x);
        int lblY = Math.max(centerY - lblH / 2, y);
        
        if (hasFocus()) {
            focusImage.draw(g, imgX, imgY, imgW, imgH);
        } else {
            normalImage.draw(g, imgX, imgY, imgW, imgH);
        }
        
        this.label.paint(g, lblX, lblY, lblW, lblH);
    }
}
