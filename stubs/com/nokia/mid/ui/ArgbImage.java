/* Part of the stand-in for Nokia's com.nokia.mid.ui.DirectUtils (Nokia UI API), which no registry serves:
 * a mutable image that keeps an alpha channel, as Nokia's DirectUtils.createImage images do.
 * MicroEmulator's own mutable images are opaque, so this one plugs its ARGB buffer into MicroEmulator's J2SE image class. */
package com.nokia.mid.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

final class ArgbImage extends J2SEMutableImage {
    private final BufferedImage img;

    ArgbImage(int width, int height) {
        super(1, 1);
        img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    void fill(int argb) {
        Graphics2D g = img.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
    }

    void setPixels(int[] argb) {
        img.setRGB(0, 0, img.getWidth(), img.getHeight(), argb, 0, img.getWidth());
    }

    public Graphics getGraphics() {
        Graphics2D g2 = img.createGraphics();
        g2.setClip(0, 0, img.getWidth(), img.getHeight());
        J2SEDisplayGraphics g = new J2SEDisplayGraphics(g2, this);
        g.setColor(0);
        return g;
    }

    public java.awt.Image getImage() {
        return img;
    }

    public int getWidth() {
        return img.getWidth();
    }

    public int getHeight() {
        return img.getHeight();
    }

    public int[] getData() {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (x < 0 || y < 0 || x + width > img.getWidth() || y + height > img.getHeight()) {
            throw new IllegalArgumentException("area out of image");
        }
        for (int row = 0; row < height; row++) {
            img.getRGB(x, y + row, width, 1, rgbData, offset + row * scanlength, width);
        }
    }
}
