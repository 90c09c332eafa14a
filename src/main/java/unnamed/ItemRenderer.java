/*
 * Paints one list row into the given rectangle, highlighted when selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ItemRenderer {
    void paint(Graphics g, int x, int y, int w, int h, boolean selected);
}
