package unnamed;

import javax.microedition.lcdui.Graphics;

/** The target of display resize and paint commands */
public interface CommandTarget {
    /** called when a resize is requested */
    void layoutOverlay(int newWidth, int newHeight);
    /** called to paint the given region */
    void paintOverlay(Graphics g, int x, int y, int width, int height);
    /** returns true if the command target is currently visible */
    boolean isOpaque();
}
