/*
 * Abstract screen that builds its LCDUI Displayable on demand and receives size changes.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public abstract class Displayable2 {
    public abstract Displayable createDisplayable();
    protected abstract void sizeChanged(int width, int height);
}
