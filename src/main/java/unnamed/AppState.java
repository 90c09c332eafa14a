package unnamed;

import java.util.Hashtable;

public final class AppState {
    private static final int MAX_GLYPHS = 200;
    
    private Hashtable cache = new Hashtable(MAX_GLYPHS + (MAX_GLYPHS / 4));
    private GlyphCacheNode head = null;
    private GlyphCacheNode tail = null;
    
    public final synchronized void putGlyph(char c, short[] glyph) {
        Character key = new Character(c);
        GlyphCacheNode node = (GlyphCacheNode) cache.get(key);
        
        if (node == null) {
            int diff = cache.size() - MAX_GLYPHS;
            if (diff > 1) {
                Logger.logEntry(-7570322831045961425L, new Object[]{ (new StringBuffer()).append(diff).toString() });
            }
            
            for (int i = 0; i < diff; i++) {
                if (tail == null) {
                    Logger.logEntry(6278716704961027783L, new Object[]{ (new StringBuffer()).append(i).toString() });
                    break;
                }
                
                cache.remove(new Character(tail.key));
                tail = tail.next;
                
                if (tail != null) {
                    tail.prev = null;
                }
            }
            
            node = new GlyphCacheNode(c, glyph);
            cache.put(key, node);
        } else {
            if (head == node) {
                return;
            }
            
            node.next.prev = node.prev;
            
            if (tail == node) {
                tail = node.next;
            } else {
                node.prev.next = node.next;
            }
            
            node.next = null;
        }
        
        if (head != null) {
            head.next = node;
            node.prev = head;
        } else {
            tail = node;
        }
        
        head = node;
    }
    
    public final short[] getGlyph(char c) {
        GlyphCacheNode node = (GlyphCacheNode) this.cache.get(new Character(c));
        return node != null ? node.data : null;
    }
}
