/*
 * Loads the glyph bitmaps for a run of characters in one batch and stores their pixels in the
 * cache's AppState. loadGlyphs maps each character to a cache index and drops any whose block will
 * not load or whose slot lies past that block's glyph count. It groups the remaining glyphs per
 * block and reads each block's archive entry once, through a BatchLoader whose readBlock walks the
 * stream forward. The collected bytes and advances become one image, and each glyph cell is then
 * cut out of it with DirectGraphics.getPixels.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class BatchLoader implements BlockReader {

	private final GlyphBlock block;
	/**
	 * Block-local glyph positions to read. They must ascend, because readGlyph rejects a glyph
	 * that starts before bytes already consumed.
	 */
	private final int[] indices;

	private BatchLoader(GlyphBlock block, int[] indices) {
		this.block = block;
		this.indices = indices;
	}

	public final Object readBlock(InputStream in, int length) throws EOFException, ResourceException {
		byte[][] result = new byte[indices.length][];
		LimitedInputStream buffered = new LimitedInputStream(in, 2048);
		// Counts the entry bytes consumed so far. After glyph n is read, the stream sits at the
		// start of glyph n+1, which is the offset the next readGlyph call is given.
		int prevOffset = 0;

		for (int i = 0; i < result.length; i++) {
			int index;
			// A position at or past the block's glyph count leaves a null slot in the result.
			if ((index = indices[i]) < GlyphBlock
					.glyphCountOf(block)) {
				result[i] = block.readGlyph(buffered, prevOffset, length, index);
				prevOffset = block.getOffset(index + 1);
			}
		}
		return result;
	}

	/**
	 * Reads text[start] through text[start + max - 1], so max is a count, not an end index. Any
	 * Throwable leaves unchanged through sneakyThrow. The exception is an image-creation failure,
	 * which is logged and reported and then ends the call quietly.
	 */
	public static void loadGlyphs(GlyphCache2 cache, char[] text, int start, int max) {
		try {
			int blockCount, perBlock, total;
			blockCount = cache.blocks.length;
			perBlock = cache.blockSize;
			total = max;

			int[] indices = new int[total];
			int i = 0; int j = start;
			while (i < total) {
				indices[i] = text[j];
				i++; j++;
			}
			// Codes are sorted here, and the per-block grouping below keeps this order inside each
			// block.
			Sorts.sortInts(indices);

			char[] chars;
			chars = new char[total];
			i = 0;
			while (i < total) {
				chars[i] = (char) indices[i];
				indices[i] = cache.indexOf2(chars[i]);
				i++;
			}

			int[] blockSizes = new int[blockCount];
			i = 0;
			while (i < total) {
				int idx;
				if ((idx = indices[i]) != -1) {
					// With 256 glyphs per block, index 300 counts toward block 1, slot 44.
					blockSizes[idx / perBlock]++;
				}
				i++;
			}

			int count;
			GlyphBlock block;
			count = total;
			i = 0;
			while (i < blockCount) {
				// A block that fails to load loses all its glyphs from count, and its size is
				// zeroed so that the next pass marks those entries -1.
				if (blockSizes[i] != 0 && !(
					block = cache.blocks[i]
				).ensureLoaded()) {
					count -= blockSizes[i];
					blockSizes[i] = 0;
				}
				i++;
			} 

			// After this pass, count is the number of glyphs still to read and blockSizes holds
			// how many fall in each block.
			i = 0;
			while (i < total) {
				int idx;
				if ((idx = indices[i]) != -1) {
					if (blockSizes[idx / perBlock] > 0) {
						if (idx % perBlock >= cache.blocks[idx / perBlock].getGlyphCount()) {
							indices[i] = -1;
							count--;
							blockSizes[idx / perBlock]--;
						}
					} else {
						indices[i] = -1;
					}
				} else {
					count--;
				}
				i++;
			}

			if (count == 0) {
				return;
			}

			char[][] charTable = new char[blockCount][];
			int[][] blockBuffers = new int[blockCount][];
			int offset = 0;

			while (offset < blockCount) {
				charTable[offset] = new char[blockSizes[offset]];
				blockBuffers[offset] = new int[blockSizes[offset]];
				offset++;
			}

			// Walking backwards and filling each block's arrays from their last slot keeps them
			// sorted and returns every blockSizes entry to zero. For example, positions 3 and 7 of
			// one block fill slot 1 (from 7) and then slot 0 (from 3).
			offset = total - 1;
			while (offset >= 0) {
				int idx;
				if ((idx = indices[offset]) != -1) {
					int idx2 = idx;
					idx /= perBlock;
					int subIdx;
					char[] charBlocks = charTable[idx];
					int[] cacheRemap;
					subIdx = --blockSizes[idx];
					char t = chars[offset];
					charBlocks[subIdx] = t;
					cacheRemap = blockBuffers[idx];
					int n = idx2 % perBlock;
					cacheRemap[subIdx] = n;
				}
				offset--;
			}

			byte[][] allData = new byte[count][];
			int[] advances = new int[count];
			Image im;
			int advance;
			char[] imageChars = new char[count];

			advance = 0;
			int blockIdx = 0;
			int tableIdx = 0;
			while (blockIdx < blockCount) {
				block = cache.blocks[blockIdx];
				int[] idxs = blockBuffers[tableIdx];
				char[] chars2 = charTable[tableIdx];
				if (idxs.length != 0) {
					BatchLoader loader = new BatchLoader(block, idxs);
					byte[][] data;
					int strAdvance;
					int charIdx;
					// A null result from the batch read is logged and turned into an IOException.
					if ((data = (byte[][]) GlyphBlock
							.storeOf(block)
							.readEntry(block.archiveName, loader)) == null) {
						AppUtils.logEntry(
							-8605997176693125224L,
							new Object[] {
								new StringBuffer().append(block.archiveName).toString()
							}
						);
						throw new IOException();
					}
					// advance is the running slot shared by allData, imageChars and advances, so
					// the three arrays stay aligned glyph for glyph across blocks.
					System.arraycopy(data, 0, allData, advance, data.length);
					strAdvance = 0;
					while (strAdvance < idxs.length) {
						charIdx = advance;
						imageChars[charIdx] = chars2[strAdvance];
						int glyphIdx = strAdvance;
						int adv = block.getAdvance(idxs[glyphIdx]);
						int n = advance;
						advances[n] = adv;
						strAdvance++;
						advance++;
					}
				}
				blockIdx++;
				tableIdx++;
			}

			byte[] decoded = (new PngStream(
				allData,
				advances
			)).readAll();
			try {
				im = DirectUtils.createImage(
					decoded,
					0,
					decoded.length
				);
			} catch (Throwable e) {
				AppUtils.logEntry(
					3003305771528334161L,
					new Object[] {
						e
					}
				);
				LicenseStore.reportException(
					false,
					"ui/load-image",
					e
				);
				return;
			}
			DirectGraphics g;
			g = DirectUtils.getDirectGraphics(
				im.getGraphics()
			);
			im.getHeight();
			int cell = cache.cellSize;
			// Glyphs are stacked vertically, one pixel apart
			int y = 1;

			advance = 0;
			while (advance < count) {
				char that = imageChars[advance];
				// Each cell is read as cell*cell pixels in the DirectGraphics 4444 ARGB format,
				// starting at row y.
				short[] srcpixels = new short[cell * cell];
				g.getPixels(
					srcpixels,
					0,
					cell,
					0,
					y,
					cell,
					cell,
					4444
				);
				AppState c = cache.getCache();
				c.putGlyph(that, srcpixels);
				y += cell + 1;
				advance++;
			}

		} catch (Throwable cause) {
			throw sneakyThrow(cause);
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because T is erased, the cast never fails. The RuntimeException return type only lets
		// callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
