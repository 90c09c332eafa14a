/*
 * Widget that shows a 0–100 progress value as a square ring built from one horizontal tile strip,
 * with an optional image centred on top. paint clips to the widget's rectangle, draws the sides
 * and the overlay, then restores the previous clip, so each strip placement shows just one tile.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressTiles extends Widget {
    private final ImageSprite tiles;
    private final int tileWidth;
    private final int tileHeight;
    private final int tileGap;
    private ImageSprite overlay;
    private int progress;

    public ProgressTiles(ImageSprite tiles, int width, int height, int gap) {
        super(0L);
        this.overlay = null;
        this.progress = 0;
        this.tiles = tiles;
        this.tileWidth = width;
        this.tileHeight = height;
        this.tileGap = gap;
    }

    public final void setOverlay(ImageSprite image) {
        this.overlay = image;
    }

    public final void setProgress(int value) {
        // Clamped to 0..100: 150 becomes 100, and -5 becomes 0.
        this.progress = Math.min(Math.max(value, 0), 100);
    }

    public final void layoutContent(int maxWidth, int maxHeight) {
        // Never larger than one tile, even when more room is offered.
        this.setSize(Math.min(this.tileWidth, maxWidth), Math.min(this.tileHeight, maxHeight));
    }

    public final void paint(Graphics graphics, int x, int y, int width, int height) {
        Bounds bounds = GraphicsClipUtil.clipToRect(graphics, x, y, width, height);
        this.drawRing(graphics, x, y);
        if (this.overlay != null) {
            this.overlay.drawAligned(graphics, x + this.tileWidth / 2, y + this.tileHeight / 2, this.tileWidth, this.tileHeight, 0, 3);
        }
        GraphicsClipUtil.setClip(graphics, bounds);
    }

    // Each quarter of the progress draws one side of the ring, rotated by the given transform.
    private void drawRing(Graphics gfx, int x, int y) {
        int textureWidth = this.tiles.getWidth();
        int stride = this.tileWidth + (this.tileGap << 1);
        int tileCount = textureWidth / stride;
        int remaining = this.progress;
        // Each 25 points fill one side's tile count, capped at the last frame, and a negative
        // result stops drawing. With 10 tiles and progress 30 this gives 9, then 1 for the second
        // side; the third side is negative.
        int firstSide = Math.min(remaining * tileCount / 25, tileCount) - 1;
        if (firstSide < 0) {
            return;
        }
        // Shifts the strip left so frame n's left edge, past its gap, lands on x inside the clip.
        // Frame 9 with stride 20 and gap 2 starts the strip 182 px left of x.
        this.tiles.draw(gfx, x - firstSide * stride - this.tileGap, y, textureWidth, this.tileHeight);
        remaining -= 25;
        int secondSide = Math.min(remaining * tileCount / 25, tileCount) - 1;
        if (secondSide < 0) {
            return;
        }
        this.tiles.drawTransformed(gfx, x, y - secondSide * stride - this.tileGap, textureWidth, this.tileHeight, 5);
        remaining -= 25;
        int thirdSide = Math.min(remaining * tileCount / 25, tileCount) - 1;
        if (thirdSide < 0) {
            return;
        }
        this.tiles.drawTransformed(gfx, x - textureWidth + stride + thirdSide * stride - this.tileGap, y, textureWidth, this.tileHeight, 3);
        remaining -= 25;
        int fourthSide = Math.min(remaining * tileCount / 25, tileCount) - 1;
        if (fourthSide < 0) {
            return;
        }
        this.tiles.drawTransformed(gfx, x, y - textureWidth + stride + fourthSide * stride - this.tileGap, textureWidth, this.tileHeight, 6);
    }
}
