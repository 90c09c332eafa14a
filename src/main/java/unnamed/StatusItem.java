/*
 * Paints one row of the status list: a highlight image when the row is selected, the label string
 * for its index centred vertically, and a divider line under every row except the last.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class StatusItem
implements ItemRenderer
{
    private final StatusScreen screen;
    private final int index;
    
    StatusItem( StatusScreen screen, int index ) {
        this.screen = screen;
        this.index = index;
    }
    
    public final void paint( Graphics g, int x, int y, int width, int height, boolean selected ) {
        if ( selected ) {
            ImageAssets.activeGradientImage.draw( g, x, y, width, height );
        }
        
        g.setColor( 4737352 );
        g.setFont( StatusScreen.labelFont );
        
        // Anchor 0 is top-left, 18 pixels in from the left; for RTL, 24 is TOP|RIGHT, 18 pixels in
        // from the right edge.
        int align = 0;
        int placementX = x + 18;
        
        if ( DeviceInfo2.isRtlLanguage() ) {
            align = 24;
            placementX = ( x + width ) - 18;
        }
        
        // Subtracting half the font height from the row's middle centres the text vertically.
        g.drawString( LangResources.getString( StatusScreen.itemIds[ index ] ), placementX, ( y + ( height / 2 ) ) - ( StatusScreen.labelFont.getHeight() / 2 ), align );
        
        // separator line below every row except the last
        if ( index != StatusScreen.itemCount - 1 ) {
            g.setColor( 15921906 );
            g.drawLine( x, y + height - 1, ( x + width ) - 1, y + height - 1 );
        }
    }
}
