package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Label whose color depends on the toggle's focus, the enabled flag, and whether settingKey is
 * among the recent chats.
 */
final class StatusLabel extends LinkTextItem {
  // Item whose focus affects the text color.
  private final SelectableItem toggle;
  // Whether the accent color is used while the item is unfocused.
  private final boolean enabled;
  // Key checked with getReverseName().
  private final String settingKey;
  private final SupportModule owner;

  StatusLabel(SupportModule arg, String content, Font font, int wrapWidth, SelectableItem toggleRef, boolean enabled, String settingKey) {
    super(content, font, 5264208);
    this.owner = arg;
    this.toggle = toggleRef;
    this.enabled = enabled;
    this.settingKey = settingKey;
  }

  public final void paint(Graphics graphics, int x, int y, int width, int height) {
    // Accent color when not focused and enabled, otherwise the default color.
    this.setColor(this.toggle.hasFocus() || !this.enabled ? 5264208 : 3646887);
    // Presence of the key in recent chats overrides the focus rule, so the label is then always
    // painted in 10264998.
    if (ChatSessionManager.getInstance().getRecentChats().contains(this.settingKey)) {
      this.setColor(10264998);
    }

    super.paint(graphics, x, y, width, height);
  }
}
