/*
 * Doubly linked node that pairs one character with its glyph data in the glyph cache.
 */
package unnamed;

public final class GlyphCacheNode {
    public GlyphCacheNode prev = null;
    public GlyphCacheNode next = null;
    
    public final char key;
    public final short[] data;
    
    public GlyphCacheNode(char c, short[] glyphData) {
        this.key = c;
        this.data = glyphData;
    }
}
