/*
 * Static helpers that save and narrow a Graphics clip, and that draw a filled frame whose top
 * corners are stepped and then softened with translucent triangles. clipToRect returns the clip
 * that was in force before, so the caller can pass it to setClip after drawing.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class GraphicsClipUtil {

	public static Bounds clipToRect(final Graphics gfx, final int x, final int y,
			final int w, final int h) {
		final Bounds old = getClip(gfx);
		gfx.clipRect(x, y, w, h);
		return old;
	}

	public static Bounds getClip(final Graphics gfx) {
		return new Bounds(gfx.getClipX(), gfx.getClipY(), gfx.getClipWidth(), gfx.getClipHeight());
	}

	public static void setClip(final Graphics gfx, final Bounds clip) {
		gfx.setClip(clip.x, clip.y, clip.width, clip.height);
	}
	/**
	 * Alpha percentages, one per shadow step; step 0 is 0 and is skipped.
	 */
	private static int[] shadowAlphas = new int[] { 0, 52, 90 };
	private static int shadowCount = GraphicsClipUtil.shadowAlphas.length;

	public static void drawShadowFrame(final Graphics gfx, final int x, final int y,
			final int w, final int h) {
		final DirectGraphics dg = DirectUtils.getDirectGraphics(gfx);
		final int xe = x + w - 1;
		// Body: a top line inset 3 at each end, two rows inset 1, then the full width, which
		// leaves stepped top corners.
		gfx.drawLine(x + 3, y, xe - 3, y);
		gfx.fillRect(x + 1, y + 1, w - 2, 2);
		gfx.fillRect(x, y + 3, w, h - 3);
		final int rgb = gfx.getColor();
		final int alpha = dg.getAlphaComponent();
		for (int i = 0; i < GraphicsClipUtil.shadowCount; i++) {
			final int sa = GraphicsClipUtil.shadowAlphas[i];
			if (sa != 0) {
				// Scales the step percentage by the current alpha, e.g. 52 with alpha 255 gives
				// 132.
				final int a = sa * alpha / 100;
				final int argb = rgb | a << 24;
				dg.setARGBColor(argb);
				gfx.fillTriangle(x, y + i, x + i, y, x + i, y + i);
				gfx.fillTriangle(xe - i, y, xe, y + i, xe - i, y + i);
			}
		}
		// Restores the colour and alpha that the loop overwrote.
		dg.setARGBColor(rgb | alpha << 24);
	}
}
