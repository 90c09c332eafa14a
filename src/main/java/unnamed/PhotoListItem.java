/*
 * List-cell renderer that draws a masked avatar at the row's leading edge for the current reading
 * direction, with a one-pixel divider on the row's last line. paintSelected fills the row with a
 * highlight when it is selected and draws the same divider.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PhotoListItem
  implements SelectableRenderer
{
  public static final ImageSprite DEFAULT_PHOTO = ImageAssets.profileIconImage;
  private static final ImageSprite PHOTO_MASK = new ImageSprite("/chat-list-photo-mask.png");
  private static final ImageSprite FOCUS_PHOTO_MASK = new ImageSprite("/chat-list-photo-mask-focus.png");

  private static final ImageSprite PHOTO_OVERLAY = new ImageSprite("/chat-list-photo-overlay.png");

  private AvatarView photo;
  protected Screen owner;

  public PhotoListItem(String key, Screen uiCavas)
  {
    owner = uiCavas;
    photo = new AvatarView(key);
    photo.setScreen(uiCavas);

    // The margin values are swapped for right-to-left languages, mirroring the layout.
    if (!DeviceInfo2.isRtlLanguage())
      photo.setMargins(0, 7, 0, 5);
    else {
      photo.setMargins(0, 5, 0, 7);
    }
    // The false and true sets pair the plain mask and the focus mask, and each set gets the same
    // overlay added on top.
    photo.setOverlay(PHOTO_MASK, false);
    photo.addOverlay(PHOTO_OVERLAY, false);

    photo.setOverlay(FOCUS_PHOTO_MASK, true);
    photo.addOverlay(PHOTO_OVERLAY, true);
  }

  public final void setPhoto(ImageSprite data)
  {
    photo.setOverlay(data, false);
  }

  public boolean isFocusable()
  {
    return true;
  }

  public boolean isPressable()
  {
    return true;
  }

  public void paint(Graphics g, int x, int y, int width, int height, boolean isSelected)
  {
    if (photo != null)
    {
      // Focus follows the row's selection. Network and cache permission come from isFocusable and
      // isPressable, so a subclass overriding either also changes these flags.
      photo.setFocus(isSelected);
      photo.setNetworkAllowed(isFocusable());
      photo.setCacheAllowed(isPressable());
      photo.layoutContent(width, height);

      int photoWidth = photo.getWidth();
      int photoHeight = photo.getHeight();

      int photoY = y + height / 2 - photoWidth / 2;

      int photoX;
      if (!DeviceInfo2.isRtlLanguage())
        photoX = x + photo.getMarginLeft();
      else {
        // In right-to-left layout the avatar sits against the right edge, inset by its right
        // margin. For example, x 0, width 240, right margin 7 and photo width 50 give photoX 183.
        photoX = x + width - (photo.getMarginRight() + photoWidth);
      }

      photo.setLocation(photoX, photoY);
      photo.paint(g, photoX, photoY, photoWidth, photoHeight);
    }

    // The divider is drawn on y + height - 1 even when there is no photo.
    int lineY = y + height - 1;
    g.setColor(14277081);
    g.drawLine(x, lineY, x + width, lineY);
  }

  public final void paintSelected(Graphics g, int x, int y, int width, int height, boolean isSelected)
  {
    if (isSelected) {
      g.setColor(-1644826);
      g.fillRect(x, y, width, height);
    }

    y += height - 1;
    g.setColor(14277081);
    g.drawLine(x, y, x + width, y);
  }
}
