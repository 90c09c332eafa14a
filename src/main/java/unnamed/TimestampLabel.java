/*
 * Small label showing how long ago its timestamp was. A new timestamp or a call to tickRelative
 * marks it dirty, and layoutContent rebuilds the text and clears the flag.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TimestampLabel
extends LinkTextItem
{
    private static final Font labelFont = TextUtils2.smallPlainFont;
    private static final int lineHeight = labelFont.getHeight();
    
    /**
     * −1 means no timestamp: no text and zero height.
     */
    private long timestamp = -1L;
    private boolean dirty = true;
    
    public TimestampLabel() {
        super( null, labelFont, 8554122 );
    }
    
    public final boolean tickRelative() {
        // Returns false and leaves the flag alone when there is nothing to show.
        if ( timestamp == -1L ) {
            return false;
        }
        
        dirty = true;
        return true;
    }
    
    public final boolean setTimestamp( long timestamp ) {
        boolean changed = this.timestamp != timestamp;
        // A flag that is already set stays set even when the value is unchanged.
        dirty = ( dirty || changed );
        this.timestamp = timestamp;
        return changed;
    }
    
    public final void setFocus( boolean focused ) {
        super.setFocus( focused );
        setColor( focused ? 16777215 : 8554122 );
    }
    
    public final boolean isDirty() {
        return dirty;
    }
    
    public final void layoutContent( int maxWidth, int maxHeight ) {
        dirty = false;
        
        int w = 0;
        TextBlock text = null;
        
        // Zero, or a negative value other than −1, gets no text but keeps one line of height.
        if ( timestamp > 0L ) {
            text = TimeFormatter2.formatAgo( timestamp, labelFont, maxWidth, true );
            w = text.getWidth( labelFont );
        }
        
        setBlock( text );
        setSize( w, timestamp != -1L ? lineHeight : 0 );
    }
}
