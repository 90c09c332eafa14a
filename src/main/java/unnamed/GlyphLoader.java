package unnamed;

import java.io.EOFException;
import java.io.InputStream;

/**
 * Reads one glyph from the start of an entry. Passing offset 0 makes readGlyph skip straight to
 * that glyph's first byte.
 */
final class GlyphLoader implements BlockReader {

	private final int glyphIndex;
	private final GlyphBlock block;

	GlyphLoader(GlyphBlock block, int glyphIndex) {
		this.block = block;
		this.glyphIndex = glyphIndex;
	}

	public final Object readBlock(InputStream in, int length)
			throws EOFException, ResourceException {
		return block.readGlyph(
			in,
			0,
			length,
			glyphIndex
		);
	}
}
