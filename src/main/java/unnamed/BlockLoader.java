/*
 * Serves as the reader that GlyphBlock.ensureLoaded passes to store.readEntry, so that the block
 * parses its glyph table from the entry stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class BlockLoader implements BlockReader {

	private final GlyphBlock block;

	BlockLoader(GlyphBlock block) {
		this.block = block;
	}

	public final Object readBlock(InputStream in, int length) throws IOException {
		return GlyphBlock.readFrom(block, in, length);
	}
}
