/*
 * Holds one process-wide instance, made by init, whose integer state is read through static
 * checks. Those checks return false until init has run. The instance also keeps a glyph cache of
 * about 200 entries in recency order. putGlyph stores a glyph under its character and makes it the
 * newest entry, evicting the oldest ones from a Hashtable and a doubly linked list that must stay
 * in step. getGlyph only reads the Hashtable.
 */
package unnamed;

import java.util.Hashtable;

/**
 * This Singleton class keeps tracking of some application state.
 */
public final class AppState {
	private int state = 0;
	private boolean ready = false;
	
	private static AppState instance;

    public AppState() { }

    private AppState(int initialState) { state = initialState; }

    /**
     * Replaces any earlier instance, so a second call discards the previous state together with
     * its glyph cache.
     */
    public static void init(int initialState) {
       instance =new AppState(initialState);
	}

    public static AppState getInstance() { return instance; }

    public static boolean isCreated() { return instance != null; }
    public static boolean isStateThree() { return instance != null && instance.state==3; }
    public static boolean isNotStateThree() { return instance != null && instance.state!=3; }
    public static boolean isStateTwo() { return instance != null && instance.state==2; }
    public static boolean isStateOne() { return instance != null && instance.state==1; }
    
    public final boolean isReady() { return ready; }

    public static String currentTimeString() { return Long.toString(System.currentTimeMillis()); }

    private static final int MAX_GLYPHS = 200;
    
    /**
     * Maps each Character to its GlyphCacheNode. The list runs from tail, the oldest entry,
     * through next links to head, the newest.
     */
    private Hashtable cache = new Hashtable(MAX_GLYPHS + (MAX_GLYPHS / 4));
    private GlyphCacheNode head = null;
    private GlyphCacheNode tail = null;
    
    public final synchronized void putGlyph(char c, short[] glyph) {
        Character key = new Character(c);
        GlyphCacheNode node = (GlyphCacheNode) cache.get(key);
        
        if (node == null) {
            // diff counts entries above the 200 limit. With 201 entries it is 1, so one tail node
            // is dropped before the new node goes in.
            int diff = cache.size() - MAX_GLYPHS;
            if (diff > 1) {
                AppUtils.logEntry(-7570322831045961425L, new Object[]{ (new StringBuffer()).append(diff).toString() });
            }
            
            for (int i = 0; i < diff; i++) {
                if (tail == null) {
                    AppUtils.logEntry(6278716704961027783L, new Object[]{ (new StringBuffer()).append(i).toString() });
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
            // An existing node is unlinked and re-appended at head. A node already at head needs
            // no change, and any other node has a non-null next.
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
    
    /**
     * Reading does not move the node, so only putGlyph affects which glyphs are evicted.
     */
    public final short[] getGlyph(char c) {
        GlyphCacheNode node = (GlyphCacheNode) this.cache.get(new Character(c));
        return node != null ? node.data : null;
    }
}
