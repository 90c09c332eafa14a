/*
 * Draws a square avatar for a chat key. On every paint it asks ChatSessionManager for the photo.
 * When no image is ready it falls back to a profile, group or broadcast icon, then draws overlay
 * sprites on top. Overlays are kept in two lists, and the focused list replaces the normal one
 * while the view has focus.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AvatarView extends Widget implements ActionListener
{
	private static ImageSprite profileIcon = 
		new ImageSprite("/565-icon-profile-34.png");
	private static ImageSprite groupIcon = 
		new ImageSprite("/565-icon-group-34.png");
	private static ImageSprite broadcastIcon = 
		new ImageSprite("/565-icon-broadcast-34.png");
		
	private String photoKey;
	private int size = 41;
	/**
	 * Created on the first addOverlay call for its kind; null means there are no overlays of that
	 * kind.
	 */
	private Vector overlays = null;
	private Vector focusedOverlays = null;
	private boolean networkAllowed = true;
	private boolean cacheAllowed = true;
	private MediaResult photo;

	public AvatarView(String photoKey)
	{
		super(0L);
	
		this.photoKey = photoKey;
	}

	public final void setPhotoKey(String photoKey)
	{
		this.photoKey = photoKey;
		repaint();
	}

	public final void setNetworkAllowed(boolean networkAllowed)
	{
		this.networkAllowed = networkAllowed;
	}
	
	public final void setCacheAllowed(boolean cacheAllowed)
	{
		this.cacheAllowed = cacheAllowed;
	}

	/**
	 * Empties the list for the chosen focus state before adding, so a null overlay leaves that
	 * list empty.
	 */
	public final void setOverlay(ImageSprite overlay, boolean whenFocused)
	{
		if (whenFocused)
		{
			focusedOverlays = null;
		}
		else
		{
			overlays = null;
		}

		if (overlay != null)
		{
			addOverlay(overlay, whenFocused);
		}
	}

	public final void addOverlay(ImageSprite overlay, boolean whenFocused)
	{
		if (whenFocused)
		{
			if (focusedOverlays == null)
			{
				focusedOverlays = new Vector(2);
			}
		}
		else
		{
			if (overlays == null)
			{
				overlays = new Vector(2);
			}
		}

		Vector targetList = (whenFocused) ? focusedOverlays : overlays;
		targetList.addElement(overlay);
	}

	public final void setAvatarSize(int pixels)
	{
		size = pixels;
	}

	public final void refresh()
	{
		repaint();
	}

	/**
	 * The widget never grows past the configured avatar size: with size 41 and 100x30 available it
	 * becomes 41x30.
	 */
	public final void layoutContent(int availWidth, int availHeight)
	{
		setSize(Math.min(availWidth, size), Math.min(availHeight, size));
	}

	public final void paint(Graphics g, int x, int y, int width, int height)
	{
		Bounds oldClip = GraphicsClipUtil.clipToRect(g, x, y, width, height);

		int availWidth = getWidth();
		int availHeight = getHeight();

		ChatEntry entry;
		
		// A photo is fetched when the connection does not know the key or its entry is visible.
		// The view passes itself as the listener and the size as both requested dimensions.
		if (photoKey != null
			&& ((entry = ChatSessionManager.getInstance().getConnection().getEntry(photoKey)) == null
			|| entry.isVisible()))
		{
			photo = ChatSessionManager.getInstance().fetchMedia
				(photoKey, size, size, this, networkAllowed, cacheAllowed);
		}
		else
		{
			photo = null;
		}

		Image photoImage = (photo != null) ? photo.image : null;

		if (photoImage != null)
		{
			g.drawImage(photoImage, x, y, 0);
		}
		else
		{
			ImageSprite icon;
			
			// Sides of 34 or less use the small sprites loaded above; larger sides use the shared
			// ImageAssets images.
			if (ChatEntry.isStatusJid(photoKey))
			{
				icon = (size <= 34) ? broadcastIcon : ImageAssets.broadcastIcon;
			}
			else if (ChatEntry.isGroupJid(photoKey))
			{
				icon = (size <= 34) ? groupIcon : ImageAssets.groupIconImage;
			}
			else
			{
				icon = (size <= 34) ? profileIcon : ImageAssets.profileIconImage;
			}
			
			// Adding the remainder rounds the centre up for odd sides, so width 41 gives x + 20 +
			// 1.
			icon.drawAligned(g, x + availWidth / 2 + availWidth % 2,
				y + availHeight / 2 + availHeight % 2, icon.getWidth(), icon.getHeight(),
				0, Graphics.HCENTER | Graphics.VCENTER);
		}

		Vector overlays = this.overlays;

		if (hasFocus() && focusedOverlays != null)
		{
			overlays = focusedOverlays;
		}

		int numOverlays = (overlays != null) ? overlays.size() : 0;

		for (int ii = 0; ii < numOverlays; ii++)
		{
			ImageSprite overlay = (ImageSprite) overlays.elementAt(ii);
			
			overlay.draw(g, x, y, availWidth, availHeight);
		}

		GraphicsClipUtil.setClip(g, oldClip);
	}
}
