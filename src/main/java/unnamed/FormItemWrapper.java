/*
 * Renders a single row showing the title of the roster list's parent screen, centred in its cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FormItemWrapper implements ItemRenderer
{
	private IconControl form;
	private final RosterList owner;

	public FormItemWrapper(RosterList owner)
	{
		this.owner = owner;
		this.form = new IconControl(0, true);
		this.form.add(new LinkTextItem(RosterList.getParent(this.owner).getTitle(), StringListScreen.font, 0x464747));
	}

	public final void paint(Graphics g, int x, int y, int width, int height, boolean focused)
	{
		this.form.setFocus(focused);
		this.form.layoutContent(width, height);
		// Content larger than the cell is clipped to it; for a 100-wide cell and 60-wide content
		// the x offset is 50 - 30 = 20.
		int drawWidth = Math.min(width, this.form.getWidth());
		int drawHeight = Math.min(height, this.form.getHeight());
		// Centre the content inside the given cell
		this.form.paint(g, x + width / 2 - drawWidth / 2, y + height / 2 - drawHeight / 2, drawWidth, drawHeight);
	}
}
