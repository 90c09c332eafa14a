/*
 * Fixed image size limits chosen by a flag, plus the height fit used by bilinear scaling.
 */
package unnamed;

public final class ScaleSizeUtil {

	public static int fitDimension(final int clipW, final int srcH, final int maxW,
			final int maxH, final int stretchMode) {
		// Otherwise returns the larger of maxW*srcH/clipW and maxH: clipW 100, srcH 200, maxW 100
		// and stretchMode 300 give max(200, maxH).
		if (clipW * stretchMode > maxW * srcH) {
			return Math.max(maxW * srcH / clipW, maxH);
		}
		return stretchMode;
	}

	public static int getMaxWidthFor(final boolean bytes) {
		if (bytes) {
			return 128;
		}
		return 192;
	}

	public static int getMaxHeightFor(final boolean bytes) {
		if (bytes) {
			return 72;
		}
		return 96;
	}

	public static int getIconSize(final boolean bytes) {
		if (bytes) {
			return 96;
		}
		return 192;
	}
}
