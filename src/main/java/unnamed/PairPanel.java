/*
 * Places up to two widgets in one row: the primary at the start and the secondary right-aligned,
 * swapped for right-to-left languages. Layout measures the primary first, gives the secondary what
 * is left, and lays out the primary again when the secondary fills that space. Focus changes are
 * passed to both children.
 */
package unnamed;

public final class PairPanel extends ScrollPane
{
    private final Widget primary;
    private final Widget secondary;
    
    public PairPanel() {
        this( null, null );
    }
    
    public PairPanel( Widget primary, Widget secondary ) {
        super( 0L );
        
        // The swap happens before the fields are set, so in RTL mode primary holds the widget
        // passed as secondary.
        if ( DeviceInfo2.isRtlLanguage() ) {
            Widget temp = primary;
            primary = secondary;
            secondary = temp;
        }
        
        this.primary = primary;
        this.secondary = secondary;
        
        if ( primary != null ) {
            appendChild( primary );
            // Uses the child's bottom margin as x and this panel's left margin as y; the secondary
            // is placed during layout instead.
            primary.setLocation( Math.max( 0, primary.getMarginBottom() ), getMarginLeft() );
        }
        
        if ( secondary != null ) {
            appendChild( secondary );
        }
    }
    
    public final void setFocus( boolean focused ) {
        super.setFocus( focused );
        
        if ( primary != null ) {
            primary.setFocus( focused );
        }
        
        if ( secondary != null ) {
            secondary.setFocus( focused );
        }
    }
    
    public final void layoutContent2( int width, int height ) {
        getChildCount();
        
        int maxHeight = 0;
        int spaceX = 0;
        int gapStart = 0;
        
        int x = width;
        
        if ( primary != null ) {
            int primaryMarginTop    = primary.getMarginTop();
            int primaryMarginBottom = primary.getMarginBottom();
            
            spaceX = Math.max( 0, primaryMarginBottom );
            // The gap between the two widgets is at least 6 pixels.
            gapStart = Math.max( 6, primaryMarginTop );
            
            int heightPadding = Math.max( 0, primaryMarginTop );
            primary.layoutContent( ( x - spaceX ) - heightPadding, height );
            
            maxHeight = Math.max( 0, Math.min( primary.getHeight(), height ) );
            // Example: width 240 with primary bottom margin 4 and top margin 0 gives spaceX 4 and
            // gapStart 6, and a primary 100 wide leaves x = 240 − 4 − 106 = 130 for the secondary.
            x = ( x - spaceX ) - ( primary.getWidth() + gapStart );
        }
        
        if ( secondary != null ) {
            int secondaryMarginTop  = secondary.getMarginTop();
            int secondaryMarginLeft = secondary.getMarginLeft();
            
            int m = Math.max( 0, secondaryMarginTop );
            secondary.layoutContent( x - m, height );
            
            int secondaryWidth = secondary.getWidth();
            maxHeight = Math.max( maxHeight, Math.min( secondary.getHeight(), height ) );
            
            m = Math.max( 0, secondaryMarginTop );
            secondary.setLocation( width - m - secondaryWidth, secondaryMarginLeft );
            
            // the secondary widget took the remaining space: lay out the primary again beside it
            if ( primary != null && secondaryWidth >= x && secondaryWidth > 0 ) {
                // With the example values, a secondary 130 wide meets x, so the primary is laid
                // out again in 240 − 130 − 6 − 4 = 100 pixels.
                primary.layoutContent( ( ( width - m - secondaryWidth ) - gapStart ) - spaceX, height );
                maxHeight = Math.max( maxHeight, Math.min( primary.getHeight(), height ) );
            }
        }
        
        // Height is the taller child, each capped at the given height, and 0 when there are no
        // children.
        setSize( width, maxHeight );
    }
}
