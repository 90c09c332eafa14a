/*
 * Represents one archive of glyph bitmaps, stored in the image ResourceCache under prefix +
 * ".multi". ensureLoaded reads the entry's glyph table through BlockLoader and readArchive. If
 * that entry is absent but an image under the bare prefix exists, it keeps that image as a
 * fallback and reports the block as not loaded. Glyph bytes are fetched later with the table's
 * offsets, either one at a time through GlyphLoader or several in one pass through BatchLoader.
 * Both paths end in readGlyph.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class GlyphBlock {

	/**
	 * Null when no prefix is given, in which case ensureLoaded always returns false.
	 */
	public final String archiveName;
	private final ResourceCache store;
	private String baseName;

	private int glyphCount;
	/**
	 * Holds one 6-byte record per glyph plus a final record. The offset is read at the record's
	 * start and the advance two bytes in. Only readArchive sets it.
	 */
	private byte[] data;
	/**
	 * Once set, ensureLoaded returns false without trying the archive again.
	 */
	private ImageSprite fallbackImage;

	public GlyphBlock(String prefix) {
		this.archiveName = prefix != null 
			? new StringBuffer().append(prefix).append(".multi").toString() 
			: null;
		this.baseName = prefix;
		this.store = ResourceCache.getImageCache();
	}

	public final int getGlyphCount() {
		return glyphCount;
	}

	public final ImageSprite getFallbackImage() {
		return fallbackImage;
	}

	/**
	 * Glyph n's bytes run from getOffset(n) up to getOffset(n + 1).
	 */
	public final int getOffset(int glyphIndex) {
		return AppUtils.readShort(data, glyphIndex * 6);
	}

	public final int getAdvance(int glyphIndex) {
		return AppUtils.readInt(data, glyphIndex * 6 + 2);
	}

	/**
	 * The result of readEntry is ignored. Success shows only through this.data, which readArchive
	 * sets as a side effect.
	 */
	public final boolean ensureLoaded() {
		if (archiveName == null)
			return false;
		if (fallbackImage != null)
			return false;
		if (data != null)
			return true;

		if (store.containsEntry(archiveName)) {
			store.readEntry(
				archiveName,
				new BlockLoader(this)
			);
		} else if (store.containsEntry(baseName)) {
			AppUtils.logEntryUnflushed(
				6482582800061980969L,
				new Object[] {
					new StringBuffer().append(baseName).toString()
				}
			);
			ImageSprite img = new ImageSprite(baseName, false, true);
			img.setRetainPixels(2);
			img.enableLogging(true);
			fallbackImage = img;
		} 

		if (data == null)
			return false;
		return true;
	}

	private Object readArchive(InputStream in, int length) throws IOException {
		LimitedInputStream2 limited;
		(limited = new LimitedInputStream2(in)).setLimit(length);
		LimitedInputStream buffered = new LimitedInputStream(limited);
		DataInputStream data = new DataInputStream(buffered);
		buffered.fill(1578);
		long magic;
		// The entry must begin with a fixed 8-byte signature.
		if ((magic = data.readLong()) != -8552249625308161526L) {
			AppUtils.logEntry(
				-7220302523417584377L,
				new Object[] {
					new StringBuffer().append(archiveName).toString(),
					new StringBuffer().append(magic).toString()
				}
			);
			throw new ResourceException();
		}
		// Skip sections until the one holding the glyph table
		int sectionLength;
		// Each section starts with a length and a type. A negative length is rejected; otherwise
		// the loop skips sectionLength + 4 bytes to reach the next header.
		while (true) {
			sectionLength = data.readInt();
			int sectionType = data.readInt();
			if (sectionLength < 0) {
				AppUtils.logEntry(
					2167447525373709961L,
					new Object[] {
						new StringBuffer().append(archiveName).toString(),
						new StringBuffer().append(sectionType).toString(),
						new StringBuffer().append(sectionLength).toString()
					}
				);
				throw new ResourceException();
			}
			if (sectionType == 1701662538)
				break;
			AppUtils.skipFully((InputStream) data, (long) (sectionLength + 4));
		}

		int remaining, version;
		// Only version 2 is accepted.
		if (
			2 > (version = data.readByte() & 0xff)
			|| version > 2
		) {
			AppUtils.logEntry(
				-2344993230851414210L,
				new Object[] {
					new StringBuffer().append(archiveName).toString(),
					new StringBuffer().append(version).toString(),
					"2"
				}
			);
			throw new ResourceException();
		}
		int glyphBytes;
		// Removes the version byte and then drops one record, because the last record only ends
		// the glyph before it. For example, sectionLength 61 gives 60 bytes, which is 10 records
		// and 9 glyphs. The glyph count must be from 1 to 255.
		if (
			(glyphBytes = 
				(remaining = sectionLength - 1) / 6 - 1
			) <= 0
			|| glyphBytes > 255
		) {
			AppUtils.logEntry(
				3966917699471892856L,
				new Object[] {
					new StringBuffer().append(archiveName).toString(),
					new StringBuffer().append(remaining).toString()
				}
			);
			throw new ResourceException();
		}
		byte[] archiveData = new byte[remaining];
		data.readFully(archiveData);
		this.data = archiveData;
		this.glyphCount = glyphBytes;
		return this;
	}

	/**
	 * Returns null for an index at or past glyphCount. Otherwise it turns the glyph bytes and
	 * their advance into a PNG stream.
	 */
	public final byte[] getGlyph(int glyphIndex) throws IOException {
		byte[] img;
		if ((img = fetchGlyph(glyphIndex)) == null)
			return null;
		return (new PngStream(
			img,
			getAdvance(glyphIndex)
		)).readAll();
	}

	/**
	 * Throws IOException whenever the block cannot load, which includes blocks that hold a
	 * fallback image.
	 */
	private byte[] fetchGlyph(int glyphIndex) throws IOException {
		if (!ensureLoaded()) {
			AppUtils.logEntry(
				-8837383516537203613L,
				new Object[] {
					new StringBuffer().append(archiveName).toString(),
					new StringBuffer().append(glyphIndex).toString()
				}
			);
			throw new IOException();
		}
		if (glyphIndex >= glyphCount)
			return null;

		byte[] out;
		if ((out = (byte[]) store.readEntry(
			archiveName,
			new GlyphLoader(
				this,
				glyphIndex
			)
		)) == null) {
			AppUtils.logEntry(
				-7071974583700067620L,
				new Object[] {
					new StringBuffer().append(archiveName).toString(),
					new StringBuffer().append(glyphIndex).toString()
				}
			);
			throw new IOException();
		}
		return out;
	}

	/**
	 * offset is how many entry bytes the stream has already consumed, and size is the entry
	 * length. It requires offset <= start < end <= size. For example, with offsets 120 and 300 and
	 * offset 120, nothing is skipped and 180 bytes are read.
	 */
	public final byte[] readGlyph(InputStream in, int offset, int size, int glyphIndex)
			throws EOFException, ResourceException {
		Checks.check(
			-3973559210404310979L,
			new Object[] {
				new StringBuffer().append(glyphIndex).toString(),
				new StringBuffer().append(glyphCount).toString()
			},
			glyphIndex >= 0 && glyphIndex < glyphCount
		);
		int glyphStart = getOffset(glyphIndex);
		int glyphEnd = getOffset(glyphIndex + 1);
		if (
			offset > glyphStart 
			|| glyphStart >= glyphEnd
			|| glyphEnd > size
		) {
			AppUtils.logEntry(
				8556112860168367133L,
				new Object[] {
					new StringBuffer().append(archiveName).toString(),
					new StringBuffer().append(glyphIndex).toString(),
					new StringBuffer().append(offset).toString(),
					new StringBuffer().append(glyphStart).toString(),
					new StringBuffer().append(glyphEnd).toString(),
					new StringBuffer().append(size).toString()
				}
			);
			throw new ResourceException();
		}
		AppUtils.skipFully(in, glyphStart - offset);
		byte[] glyphData = new byte[glyphEnd - glyphStart];
		int read;
		// A short read means the entry ended early, so it becomes an EOFException.
		if ((read = AppUtils.readInto(in, glyphData)) != glyphData.length) {
			AppUtils.logEntry(
				4422695539236993013L,
				new Object[] {
					new StringBuffer().append(archiveName).toString(),
					new StringBuffer().append(glyphIndex).toString(),
					new StringBuffer().append(read).toString(),
					new StringBuffer().append(glyphData.length).toString()
				}
			);
			throw new EOFException();
		}
		return glyphData;
	}

	/**
	 * These static accessors let the loader classes reach private state.
	 */
	static Object readFrom(GlyphBlock block, InputStream in, int size)
			throws IOException {
		return block.readArchive(in, size);
	}

	static int glyphCountOf(GlyphBlock block) {
		return block.glyphCount;
	}

	static ResourceCache storeOf(GlyphBlock block) {
		return block.store;
	}
}
