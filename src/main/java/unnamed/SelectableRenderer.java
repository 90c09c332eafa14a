/*
 * Renderer that draws a row's selection state apart from its content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface SelectableRenderer extends ItemRenderer {
    void paintSelected(Graphics g, int x, int y, int w, int h, boolean selected);
}
