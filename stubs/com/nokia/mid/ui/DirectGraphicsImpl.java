/* Part of the stand-in for Nokia's com.nokia.mid.ui.DirectGraphics (Nokia UI API), which no registry serves:
 * the wrapper DirectUtils.getDirectGraphics hands out; it draws through the lcdui Graphics it wraps. */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

final class DirectGraphicsImpl implements DirectGraphics {
    private final Graphics g;
    private int alpha = 0xFF;

    DirectGraphicsImpl(Graphics g) {
        if (g == null) {
            throw new NullPointerException();
        }
        this.g = g;
    }

    public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
        alpha = (argbColor >>> 24) & 0xFF;
        if (g instanceof J2SEDisplayGraphics) {
            // let MicroEmulator's AWT surface blend with the alpha, too
            Graphics2D g2 = ((J2SEDisplayGraphics) g).getGraphics();
            Color c = g2.getColor();
            g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
        }
    }

    public int getAlphaComponent() {
        if (g instanceof J2SEDisplayGraphics) {
            // reflects any later Graphics.setColor, which makes the colour opaque again
            return ((J2SEDisplayGraphics) g).getGraphics().getColor().getAlpha();
        }
        return alpha;
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        checkManipulation(manipulation);
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                if (format == TYPE_INT_888_RGB) {
                    p |= 0xFF000000;
                } else if (format != TYPE_INT_8888_ARGB) {
                    throw new IllegalArgumentException("format " + format);
                }
                argb[row * width + col] = p;
            }
        }
        draw(argb, transparency, x, y, width, height);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        checkManipulation(manipulation);
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                argb[row * width + col] = toArgb(pixels[offset + row * scanlength + col], format);
            }
        }
        draw(argb, transparency, x, y, width, height);
    }

    /* Blends through an RGB image: MicroEmulator's Graphics.drawRGB overwrites pixels instead of blending them. */
    private void draw(int[] argb, boolean transparency, int x, int y, int width, int height) {
        Image image = Image.createRGBImage(argb, width, height, transparency);
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void getPixels(short[] pixels, int offset, int scanlength,
            int x, int y, int width, int height, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        Image surface = null;
        if (g instanceof DisplayGraphics) {
            surface = ((DisplayGraphics) g).getImage();
        }
        if (surface == null) {
            throw new IllegalArgumentException("pixels of this Graphics cannot be read");
        }
        int[] argb = new int[width * height];
        surface.getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                pixels[offset + row * scanlength + col] = fromArgb(argb[row * width + col], format);
            }
        }
    }

    private static void checkManipulation(int manipulation) {
        if (manipulation != 0) {
            // the project only draws unflipped, unrotated pixels
            throw new IllegalArgumentException("manipulation " + manipulation + " not supported");
        }
    }

    private static short fromArgb(int argb, int format) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int gr = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        switch (format) {
        case TYPE_USHORT_4444_ARGB:
            return (short) (((a >> 4) << 12) | ((r >> 4) << 8) | ((gr >> 4) << 4) | (b >> 4));
        case TYPE_USHORT_444_RGB:
            return (short) (((r >> 4) << 8) | ((gr >> 4) << 4) | (b >> 4));
        case TYPE_USHORT_565_RGB:
            return (short) (((r >> 3) << 11) | ((gr >> 2) << 5) | (b >> 3));
        case TYPE_USHORT_555_RGB:
            return (short) (((r >> 3) << 10) | ((gr >> 3) << 5) | (b >> 3));
        case TYPE_USHORT_1555_ARGB:
            return (short) ((a >= 0x80 ? 0x8000 : 0) | ((r >> 3) << 10) | ((gr >> 3) << 5) | (b >> 3));
        default:
            throw new IllegalArgumentException("format " + format);
        }
    }

    private static int toArgb(short pixel, int format) {
        int p = pixel & 0xFFFF;
        int a;
        int r;
        int gr;
        int b;
        switch (format) {
        case TYPE_USHORT_4444_ARGB:
            a = ((p >> 12) & 0xF) * 17;
            r = ((p >> 8) & 0xF) * 17;
            gr = ((p >> 4) & 0xF) * 17;
            b = (p & 0xF) * 17;
            break;
        case TYPE_USHORT_444_RGB:
            a = 0xFF;
            r = ((p >> 8) & 0xF) * 17;
            gr = ((p >> 4) & 0xF) * 17;
            b = (p & 0xF) * 17;
            break;
        case TYPE_USHORT_565_RGB:
            a = 0xFF;
            r = expand5((p >> 11) & 0x1F);
            gr = (((p >> 5) & 0x3F) << 2) | (((p >> 5) & 0x3F) >> 4);
            b = expand5(p & 0x1F);
            break;
        case TYPE_USHORT_555_RGB:
        case TYPE_USHORT_1555_ARGB:
            a = (format == TYPE_USHORT_555_RGB || (p & 0x8000) != 0) ? 0xFF : 0;
            r = expand5((p >> 10) & 0x1F);
            gr = expand5((p >> 5) & 0x1F);
            b = expand5(p & 0x1F);
            break;
        default:
            throw new IllegalArgumentException("format " + format);
        }
        return (a << 24) | (r << 16) | (gr << 8) | b;
    }

    private static int expand5(int v) {
        return (v << 3) | (v >> 2);
    }
}
