/*
 * Label that first fills a pale background rectangle as wide as the owner screen, starting 16
 * pixels left of x, then restores the colour and draws its text, always in the fixed grey.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GroupTitleLabel
    extends LinkTextItem
{
    private final GroupChatScreen owner;

    GroupTitleLabel( GroupChatScreen ownerScreen,
		     String s1, Font f, int colour )
    {
	super( s1, f, 0x464747 );
	this.owner = ownerScreen;
    }

    public final synchronized void paint
        ( Graphics g, int x, int y, int w, int h )
    {
	int color = g.getColor();
	g.setColor( 0xF7F9BA );

	int width = owner.getWidth();
	g.fillRect( x - 16, y, width, h );

	g.setColor(color);

	super.paint( g, x, y, w, h );
    }
}
