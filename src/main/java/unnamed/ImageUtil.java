/*
 * Decodes, crops, rounds and rescales LCDUI images. Raw bytes or encoded text become images
 * through createImageFromBytes, which gives null on empty or undecodable data. roundCorners crops
 * to a maximum size, rebuilds the image piece by piece, and softens chosen corners and a faded
 * edge by rewriting pixel alpha. scaleImageMode blurs and bilinearly resamples int ARGB arrays,
 * while scaleImageStepped resizes by copying single rows and then columns. roundCorners and
 * scaleImageMode catch any failure, report it through Checks and hand back the input image.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {

	public static Image decodeMedia(final Message msg) {
		if ((msg != null) && msg.hasData()) {
			// A mediaType of 1 takes the raw bytes; every other type decodes the string from
			// getData.
			if (msg.mediaType == 1) {
				return createImageFromBytes(msg.getBytes());
			} else {
				return imageFromEncodedString(msg.getData());
			}
		} else {
			return null;
		}
	}

	public static Image imageFromEncodedString(final String encoded) {
		if ((encoded != null) && (encoded.length() != 0)) {
			try {
				final byte[] thumbData = Base64Codec.decode(encoded);
				return createImageFromBytes(thumbData);
			} catch (final Throwable e) {
				AppUtils.logEntry(-3645778833548599797L, new Object[] { e });
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Null, empty or undecodable data gives null; decode errors are logged, not thrown.
	 */
	private static Image createImageFromBytes(final byte[] data) {
		if ((data != null) && (data.length != 0)) {
			try {
				return Image.createImage(data, 0, data.length);
			} catch (final Throwable t) {
				AppUtils.logEntry(-6242504462968085608L, new Object[] { "" + t });
				return null;
			}
		} else {
			return null;
		}
	}

	public static Image loadResourceImage(final String name) {
		final byte[] data = AppUtils.readFileBytes(name);
		return createImageFromBytes(data);
	}

	/**
	 * Overflow is trimmed evenly left and right, but only a quarter of it comes off the top: a
	 * 100x80 image into 60x40 gives x=20, width 60, y=10, height 40.
	 */
	public static Bounds cropRegionFor(final Image image, final int maxW, final int maxH) {
		final int w = image.getWidth();
		final int h = image.getHeight();
		final Bounds clip = new Bounds(0, 0, w, h);
		if (w > maxW) {
			final int cut = w - maxW;
			clip.width -= cut;
			clip.x += cut / 2;
		}
		if (h > maxH) {
			final int cut = h - maxH;
			clip.height -= cut;
			clip.y += cut / 4;
		}
		return clip;
	}

	public static Image roundCorners(final Image image, final int maxW, final int maxH,
			final boolean[] roundedCorners, int fadedEdges) {
		if (image == null) {
			return null;
		}
		try {
			return roundCornersImpl(image, maxW, maxH, roundedCorners, fadedEdges);
		} catch (final Throwable t) {
			Checks.check(-4802248819437227500L, new Object[] { "" + image.getWidth(), "" + image.getHeight(), "" + maxW, "" + maxH, "" + true, "" + fadedEdges, "" + t }, t);
			return image;
		}
	}

	private static Image roundCornersImpl(final Image image, final int maxW, final int maxH,
			final boolean[] roundedCorners, int fadedEdges) {
		boolean[] corners = roundedCorners;
		final int width = image.getWidth();
		final int height = image.getHeight();
		// Copies the flags into a fresh array, leaving out the corner picked by fadedEdges bits
		// 0x10 (top) and 4 (left). Index order is 0 top-left, 1 top-right, 2 bottom-right, 3
		// bottom-left. corners stays null if no corner remains.
		if (corners != null) {
			corners = null;
			int c = -1;
			if (fadedEdges != 0) {
				final boolean isTop = (fadedEdges & 0x10) != 0;
				final boolean isLeft = (fadedEdges & 4) != 0;
				c = isTop ? isLeft ? 0 : 1 : isLeft ? 3 : 2;
			}
			for (int i = 0; i < roundedCorners.length; i++) {
				if (i != c && roundedCorners[i]) {
					if (corners == null) {
						corners = new boolean[4];
					}
					corners[i] = true;
				}
			}
		}
		final Bounds crop = cropRegionFor(image, maxW, maxH);
		int squareWidth = 0;
		int squareHeight = 0;
		// Rounded corners use 4x4 squares; a crop of 8 or less in either direction has no room for
		// two, so rounding is dropped.
		if (corners != null) {
			squareHeight = 4;
			squareWidth = 4;
			if ((crop.width <= 8) || (crop.height <= 8)) {
				corners = null;
				squareHeight = 0;
				squareWidth = 0;
			}
		}
		int heightOffset = 0;
		int y = 0;
		final int h = crop.height;
		// A faded edge reserves 2 rows; an image under 2 rows high drops the fade.
		if (fadedEdges != 0) {
			heightOffset = 2;
			if (height < 2) {
				fadedEdges = 0;
				heightOffset = 0;
			}
		}
		// The reserved rows come off the copied height. With bit 0x10 they are skipped at the top
		// of the source and left blank at the top of the output (y=2); otherwise they are left
		// blank at the bottom.
		if (fadedEdges != 0) {
			crop.height -= heightOffset;
			if ((fadedEdges & 0x10) != 0) {
				crop.y += heightOffset;
				y = heightOffset;
			}
		}
		// With nothing to crop, round or fade, the same image object is returned.
		if ((width <= maxW) && (height <= maxH) && (corners == null) && (fadedEdges == 0)) {
			return image;
		}
		// Keeps the full crop height h so the reserved rows stay in the image; DirectUtils fills
		// it with ARGB 0, fully transparent.
		final Image output = DirectUtils.createImage(crop.width, h, 0);
		final Graphics gfx = output.getGraphics();
		// Pastes the middle column between the corner squares first; without rounding squareWidth
		// is 0 and this column is the whole crop.
		Bounds h_patch = new Bounds(squareWidth, y, crop.width - (squareWidth * 2), crop.height);
		gfx.drawRegion(image, crop.x + squareWidth, crop.y, h_patch.width, h_patch.height, 0, h_patch.x, h_patch.y, 0);
		if (corners != null) {
			// Left and right strips fill the gaps between the corner rows; the corners are drawn
			// last.
			Bounds l_patch = new Bounds(0, y + squareHeight, squareWidth, crop.height - (squareHeight * 2));
			gfx.drawRegion(image, crop.x, crop.y + squareHeight, l_patch.width, l_patch.height, 0, l_patch.x, l_patch.y, 0);
			Bounds r_patch = new Bounds(crop.width - squareWidth, y + squareHeight, squareWidth, crop.height - (squareHeight * 2));
			gfx.drawRegion(image, crop.x + crop.width - squareWidth, crop.y + squareHeight, r_patch.width, r_patch.height, 0, r_patch.x, r_patch.y, 0);
			// A corner failure is reported and the partly built output is still returned.
			try {
				drawCornerPieces(gfx, image, crop, y, corners);
			} catch (final Throwable t) {
				Checks.check(-8717637059431279096L, new Object[] { "" + crop, "" + t }, t);
			}
		}
		if (fadedEdges != 0) {
			try {
				drawEdgeShade(gfx, image, crop, fadedEdges);
			} catch (final Throwable t) {
				Checks.check(-2827468950383130003L, new Object[] { "" + fadedEdges, "" + crop, "" + t }, t);
			}
		}
		return output;
	}

	// copies the four 4x4 corner blocks, fading the outermost pixels of the rounded ones
	private static void drawCornerPieces(final Graphics gfx, final Image image,
			final Bounds corner, final int heightOffset, final boolean[] roundedCorners) {
		final int[] pixels = new int[16];
		int offsetY = 0;
		int row = 0;

		// j and i are +1 for top/left and -1 for bottom/right: the step from the outer tip inward.
		// row and col start at 0 and become 3 for the far side.
		for (int j = 1; j >= -1; j -= 2) {
			final int imgY = corner.y + offsetY;
			int offsetX = 0;
			int col = 0;
			for (int i = 1; i >= -1; i -= 2) {
				final int imgX = corner.x + offsetX;
				final int cornerIndex = (j == 1) ? (i == 1 ? 0 : 1) : (i == 1 ? 3 : 2);
				if (roundedCorners[cornerIndex]) {
					image.getRGB(pixels, 0, 4, imgX, imgY, 4, 4);
					// tip is the outermost pixel and becomes transparent. The next three pixels
					// along the edge row and along the edge column get alpha 0x18, 0x98 and 0xD8,
					// and the diagonal neighbour gets 0xD8.
					final int tip = col + (row << 2);
					pixels[tip] = 0;
					pixels[tip + i] = pixels[tip + i] & 0x00FFFFFF | 0x18000000;
					pixels[tip + (i * 2)] = pixels[tip + (i * 2)] & 0x00FFFFFF | 0x98000000;
					pixels[tip + (i * 3)] = pixels[tip + (i * 3)] & 0x00FFFFFF | 0xD8000000;
					final int rowStep = j << 2;
					pixels[tip + rowStep] = pixels[tip + rowStep] & 0x00FFFFFF | 0x18000000;
					pixels[tip + (rowStep * 2)] = pixels[tip + (rowStep * 2)] & 0x00FFFFFF | 0x98000000;
					pixels[tip + (rowStep * 3)] = pixels[tip + (rowStep * 3)] & 0x00FFFFFF | 0xD8000000;
					pixels[col + i + ((row + j) << 2)] = pixels[col + i + ((row + j) << 2)] & 0x00FFFFFF | 0xD8000000;
					gfx.drawRGB(pixels, 0, 4, offsetX, heightOffset + offsetY, 4, 4, true);
				} else {
					gfx.drawRegion(image, imgX, imgY, 4, 4, 0, offsetX, heightOffset + offsetY, 0);
				}
				// After the first corner, the offsets jump to the opposite side of the crop.
				offsetX = corner.width - 4;
				col = 3;
			}
			offsetY = corner.height - 4;
			row = 3;
		}

	}
	/**
	 * Alpha for the 6x2 edge strip, 6 values per row: row 0 lands on the outermost row, and column
	 * 0 at the outer corner.
	 */
	private static final int[] cornerAlphas = new int[] {
		0x21000000, 0, 0, 0,
		0, 0, 0xFF000000, 0xC1000000,
		0x70000000, 0x42000000, 0x21000000, 0x11000000
	};

	private static void drawEdgeShade(final Graphics gfx, final Image image,
			final Bounds dim, final int edge) {
		// Takes source pixels just outside the copied area, at the top-left by default; bits 8 and
		// 0x20 move the strip to the right and to the bottom.
		final Bounds rect = new Bounds(dim.x, dim.y - 2, cornerAlphas.length / 2, 2);
		int drawX = 0;
		int drawY = 0;
		int xStart = 0;
		int yStart = 0;
		int xInc = 1;
		int yInc = 1;
		final boolean rightCorner = (edge & 8) != 0;
		if (rightCorner) {
			rect.x = dim.x + dim.width - rect.width;
			drawX = dim.width - rect.width;
			xStart = rect.width - 1;
			xInc = -1;
		}
		final boolean bottomCorner = (edge & 0x20) != 0;
		if (bottomCorner) {
			rect.y = dim.y + dim.height;
			drawY = dim.height;
			yStart = rect.height - 1;
			yInc = -1;
		}
		final int[] data = new int[rect.width * rect.height];
		image.getRGB(data, 0, rect.width, rect.x, rect.y, rect.width, rect.height);
		int c2 = 0;
		for (int y = 0; y < rect.height; ++y) {
			// xStart/xInc and yStart/yInc mirror the walk, so the table always starts at the
			// outermost corner pixel.
			int d = xStart + (yStart + y * yInc) * rect.width;
			for (int x = 0; x < rect.width; ++x) {
				final int c1 = cornerAlphas[c2++];
				final int dstARGB = data[d];
				// Keeps each source colour but replaces its alpha with the table entry.
				data[d] = (dstARGB & 0x00FFFFFF) | c1;
				d += xInc;
			}
		}
		gfx.drawRGB(data, 0, rect.width, drawX, drawY,
				rect.width, rect.height, true);
	}

	public static Image scaleImageMode(final Image image, final int maxW, final int maxH,
			final int stretchMode) {
		if (image == null) {
			return null;
		}
		try {
			return scaleImageBilinear(image, maxW, maxH, stretchMode);
		} catch (final Throwable t) {
			Checks.check(6903183493678717525L, new Object[] { "" + image.getWidth(), "" + image.getHeight(), "" + maxW, "" + stretchMode, "" + t }, t);
			return image;
		}
	}

	private static Image scaleImageBilinear(final Image src,
			final int maxW, final int maxH, final int stretchMode) {
		final int srcW = src.getWidth();
		final int srcH = src.getHeight();
		int clipW = srcW;
		int clipH = srcH;
		// clipW becomes min(srcW, maxW).
		if (srcW > maxW) {
			clipW = srcW - (srcW - maxW);
		}
		final int dstW = maxW;
		// stretchMode is passed to fitDimension as the requested height.
		final int dstH = ScaleSizeUtil.fitDimension(clipW, srcH, maxW, maxH, stretchMode);
		// Matches the clip's aspect to the destination: a 300x200 source with maxW 100 and
		// stretchMode 50 gives dstH 50, and clipH = 100*50/100 = 50.
		if ((clipW * dstH) > (dstW * srcH)) {
			clipW -= clipW - srcH * dstW / dstH;
		} else {
			clipH = srcH - (srcH - (clipW * dstH / dstW));
		}
		// If assertCondition reports false, the source is returned unscaled.
		if (!Checks.assertCondition(7960540449866503040L, new Object[0], (dstW >= clipW) && (dstH >= clipH))) {
			return src;
		}
		final int[] srcRgb = new int[clipW * clipH];
		src.getRGB(srcRgb, 0, clipW, 0, 0, clipW, clipH);
		final int[] dstRgb = new int[dstW * dstH];
		// Yields to other threads between the heavy passes.
		Thread.yield();
		// boxBlur leaves its result in srcRgb and uses dstRgb only as scratch, so resampling reads
		// the blurred pixels.
		boxBlur(srcRgb, dstRgb, clipW, clipH, 2);
		Thread.yield();
		resampleBilinear(srcRgb, clipW, clipH, dstRgb, dstW, dstH);
		final Image output = DirectUtils.createImage(dstW, dstH, 0);
		final Graphics gfx = output.getGraphics();
		// Drawn without alpha processing; the blur wrote alpha 0xFF and resampling copies it.
		gfx.drawRGB(dstRgb, 0, dstW, 0, 0, dstW, dstH, false);
		return output;
	}

	public static Image scaleImage(final Image image, final int width, final int height) {
		return scaleImageAspect(image, width, height, false);
	}

	public static Image scaleImageAspect(final Image src,
			final int newWidth, final int newHeight, final boolean aspect) {
		return scaleImageStepped(src, newWidth, newHeight, aspect, null);
	}

	public static Image scaleImageStepped(final Image src,
			final int newWidth, final int newHeight, final boolean aspect, final Runnable callback) {
		final int origWidth = src.getWidth();
		final int origHeight = src.getHeight();
		int startX = 0;
		int startY = 0;
		int imageWidth = origWidth;
		int imageHeight = origHeight;
		// Same size returns the source object itself.
		if ((newWidth == origWidth) && (newHeight == origHeight)) {
			return src;
		}
		// With aspect, the source is cropped about its centre to the target ratio: 200x100 into
		// 50x50 keeps 100x100 starting at x=50.
		if (aspect) {
			final float ratio = (float) origWidth / origHeight;
			final float wantedRatio = (float) newWidth / newHeight;
			if (ratio > wantedRatio) {
				final int tooMuchWidth = origWidth - (int) (origHeight * wantedRatio);
				imageWidth = origWidth - tooMuchWidth;
				startX += tooMuchWidth / 2;
			} else {
				final int tooMuchHeight = origHeight - (int) (origWidth / wantedRatio);
				imageHeight = origHeight - tooMuchHeight;
				startY += tooMuchHeight / 2;
			}
		}
		int curWidth = imageWidth;
		int curHeight = imageHeight;
		if ((curWidth == 0) || (curHeight == 0)) {
			return src;
		}
		Image currentImage = src;
		// A taller image has its height scaled first, any other its width; the second pass scales
		// the other direction from the intermediate image.
		boolean horizontal = curHeight > curWidth;
		for (int i = 0; i < 2; ++i) {
			if (horizontal) {
				curHeight = newHeight;
			} else {
				curWidth = newWidth;
			}
			final Image result;
			try {
				result = DirectUtils.createImage(curWidth, curHeight, 0);
			} catch (final Throwable t) {
				AppUtils.logEntry(-7204204522626710568L, new Object[] { "" + curWidth, "" + curHeight, t });
				LicenseStore.reportException(false, "ui/scale-image", t);
				// If the new image cannot be allocated, the failure is logged and reported, and
				// null is returned.
				return null;
			}
			final Graphics gfx = result.getGraphics();
			if (horizontal) {
				// A 16.16 fixed-point step starting at half a step samples the centre of each
				// source span: 100 rows to 50 gives step 2.0 and reads rows 1, 3, 5 and so on.
				final int step = (imageHeight << 16) / curHeight;
				int accumY = step / 2;
				for (int y = 0; y < curHeight; ++y) {
					final int yy = startY + (accumY >> 16);
					gfx.drawRegion(currentImage, startX, yy, curWidth, 1, 0, 0, y, 0);
					accumY += step;
					// callback runs once per copied row or column.
					if (callback != null) {
						callback.run();
					}
				}
			} else {
				final int step = (imageWidth << 16) / curWidth;
				int accumX = step / 2;
				for (int x = 0; x < curWidth; ++x) {
					final int xx = startX + (accumX >> 16);
					gfx.drawRegion(currentImage, xx, startY, 1, curHeight, 0, x, 0, 0);
					accumX += step;
					if (callback != null) {
						callback.run();
					}
				}
			}
			// The intermediate image already holds the crop, so the offsets are cleared; its width
			// still equals imageWidth, which the second step uses.
			startX = 0;
			startY = 0;
			currentImage = result;
			horizontal = !horizontal;
		}
		return currentImage;
	}

	private static void resampleBilinear(final int[] src, final int srcWidth,
			final int srcHeight, final int[] dst, final int dstWidth, final int dstHeight) {
		// Source positions in 16.16 fixed point; rx and ry are the top 8 bits of the fractions,
		// from 0 to 255.
		final int inc_x = (srcWidth << 16) / dstWidth;
		final int inc_y = (srcHeight << 16) / dstHeight;
		for (int y = 0, fy = 0; y < dstHeight; ++y, fy += inc_y) {
			final int sy = fy >> 16;
			final int ry = (fy << 16) >>> 24;
			final int plotBase = dstWidth * y;
			final int scanlineA = srcWidth * sy;
			// On the last row or column the neighbour is the pixel itself, so reads stay inside
			// the array.
			final int scanlineB = sy < (srcHeight - 1) ? scanlineA + srcWidth : scanlineA;
			for (int x = 0, fx = 0; x < dstWidth; ++x, fx += inc_x) {
				final int sx = fx >> 16;
				final int sx1 = sx < (srcWidth - 1) ? sx + 1 : sx;
				final int rx = (fx << 16) >>> 24;
				final int c00 = src[scanlineA + sx];
				final int c10 = src[scanlineA + sx1];
				final int c01 = src[scanlineB + sx];
				final int c11 = src[scanlineB + sx1];
				// The four weights sum to about 256; w00 is computed on its own, so rounding can
				// make the total differ slightly.
				final int w11 = (rx * ry) >> 8;
				final int w10 = rx - w11;
				final int w01 = ry - w11;
				final int w00 = ((256 - rx) * (256 - ry)) >> 8;
				// Red and blue are weighted together in one int and green separately. The 8-bit
				// weights raise each channel by 8 bits, which >>>8 removes. Alpha is copied from
				// the top-left sample.
				dst[plotBase + x] = ((((c00 & 0x00FF00FF) * w00 + (c10 & 0x00FF00FF) * w10 + (c01 & 0x00FF00FF) * w01 + (c11 & 0x00FF00FF) * w11) & 0xFF00FF00)
						| (((c00 & 0x0000FF00) * w00 + (c10 & 0x0000FF00) * w10 + (c01 & 0x0000FF00) * w01 + (c11 & 0x0000FF00) * w11) & 0x00FF0000)) >>> 8
						| (c00 & 0xFF000000);
			}
		}
	}

	// running 4-pixel average along each row, written transposed into dst
	private static void boxBlurPass(final int[] src, final int[] dst,
			final int srcWidth, final int srcHeight) {
		final int redBlueMask = 0x00FF00FF;
		final int greenMask = 0x0000FF00;
		for (int y = 0; y < srcHeight; ++y) {
			int dstIndex = y;
			int srcIndex = y * srcWidth;
			int nextIndex = srcIndex + 1;
			final int first = src[srcIndex];
			final int firstRb = first & redBlueMask;
			final int firstG = first & greenMask;
			final int last = src[srcIndex + srcWidth - 1];
			// Accumulators start as four copies of the first pixel, which pads the left edge by
			// repetition.
			int rbAccum = firstRb << 2;
			int gAccum = firstG << 2;
			// The first three outputs bring in the next pixels and drop copies of the first.
			for (int x = 0; x <= 2; ++x) {
				final int incoming = src[nextIndex++];
				rbAccum = rbAccum + (incoming & redBlueMask) - firstRb;
				gAccum = gAccum + (incoming & greenMask) - firstG;
				dst[dstIndex] = 0xFF000000 | rbAccum >> 2 & redBlueMask | gAccum >> 2 & greenMask;
				// Stepping by srcHeight writes output column y, which transposes the image.
				dstIndex += srcHeight;
			}
			for (int x = 3; x < srcWidth - 1; ++x) {
				final int outgoing = src[srcIndex++];
				final int incoming = src[nextIndex++];
				rbAccum = rbAccum + (incoming & redBlueMask) - (outgoing & redBlueMask);
				gAccum = gAccum + (incoming & greenMask) - (outgoing & greenMask);
				dst[dstIndex] = 0xFF000000 | rbAccum >> 2 & redBlueMask | gAccum >> 2 & greenMask;
				dstIndex += srcHeight;
			}
			// The last output brings in the final pixel again and drops the one leaving the
			// window.
			final int tail = src[srcIndex];
			dst[dstIndex] = 0xFF000000 | rbAccum + (last & redBlueMask) - (tail & redBlueMask) >> 2 & redBlueMask
					| gAccum + (last & greenMask) - (tail & greenMask) >> 2 & greenMask;
		}
	}

	private static void boxBlur(final int[] src, final int[] dst, final int width,
			final int height, final int radius) {
		// Each pair of passes blurs rows, transposes, blurs the former columns and transposes
		// back; after two pairs the result is in src.
		for (int i = 0; i < 2; ++i) {
			boxBlurPass(src, dst, width, height);
			boxBlurPass(dst, src, height, width);
		}
	}
}
