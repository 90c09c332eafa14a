/* Stand-in for Nokia's com.nokia.mid.ui.DirectUtils (Nokia UI API), which no registry serves: only the members this project calls, working on MIDP. */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    private DirectUtils() {
    }

    /** Wraps an lcdui Graphics; the wrapper draws through it. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphicsImpl(g);
    }

    /** Decodes an image (PNG etc.) and returns it as a mutable image that keeps its alpha, as Nokia does. */
    public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        Image decoded = Image.createImage(imageData, imageOffset, imageLength);
        int w = decoded.getWidth();
        int h = decoded.getHeight();
        int[] argb = new int[w * h];
        decoded.getRGB(argb, 0, w, 0, 0, w, h);
        ArgbImage image = new ArgbImage(w, h);
        image.setPixels(argb);
        return image;
    }

    /** Makes a mutable image filled with the given ARGB colour (0 gives a fully transparent image). */
    public static Image createImage(int width, int height, int argb) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("image size " + width + "x" + height);
        }
        ArgbImage image = new ArgbImage(width, height);
        image.fill(argb);
        return image;
    }
}
