/* Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics (Nokia UI API), which no registry serves: only the members this project calls, working on MIDP. */
package com.nokia.mid.ui;

public interface DirectGraphics {
    /* Pixel formats (Nokia's values). */
    int TYPE_USHORT_444_RGB = 444;
    int TYPE_USHORT_555_RGB = 555;
    int TYPE_USHORT_565_RGB = 565;
    int TYPE_USHORT_1555_ARGB = 1555;
    int TYPE_USHORT_4444_ARGB = 4444;
    int TYPE_INT_888_RGB = 888;
    int TYPE_INT_8888_ARGB = 8888;

    void setARGBColor(int argbColor);

    int getAlphaComponent();

    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength,
            int x, int y, int width, int height, int format);
}
