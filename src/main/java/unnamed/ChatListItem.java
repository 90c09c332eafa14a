/*
 * Draws one row of the export list: an avatar on one side and the contact's display name beside
 * it, mirrored for right-to-left languages. The name is resolved once, in the constructor.
 * paintSelected fills the row background and draws a separator line, and paint lays out and draws
 * the avatar and the name for the given bounds.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatListItem implements SelectableRenderer {
    private AvatarView checkBox;
    private int paddingTop;
    private int paddingBottom;
    private int paddingSide;
    private LinkTextItem nameField;
    private ChatEntry contact;
    private Font font;
    private final ChatExportScreen owner;

    ChatListItem(ChatExportScreen screen, ChatEntry entry) {
        this.owner = screen;
        this.paddingTop = 3;
        this.paddingBottom = 4;
        this.paddingSide = 3;
        this.font = TextUtils2.plainFont;
        this.contact = entry;
        // A null entry gives a null user id, which is passed on to name resolution and to the
        // avatar.
        String userId = entry != null ? entry.jid : null;
        String displayName = ChatSessionManager.getInstance().resolveDisplayName(userId, true);
        this.nameField = new LinkTextItem(4);
        this.nameField.setText(displayName);
        this.nameField.setMaxLines(1);
        this.nameField.setEllipsis(true);
        this.checkBox = new AvatarView(userId);
        // In right-to-left languages the margins are swapped and the name is re-anchored, so the
        // wider gap still sits between the avatar and the name.
        if (!DeviceInfo2.isRtlLanguage()) {
            this.checkBox.setMargins(0, 7, 0, 5);
        } else {
            this.nameField.setAnchor(8);
            this.checkBox.setMargins(0, 5, 0, 7);
        }
    }

    public final void paint(Graphics g, int x, int y, int width, int height, boolean isFocused) {
        int checkboxWidth = 0;
        int imageX = x;
        if (this.checkBox != null) {
            this.checkBox.setFocus(isFocused);
            this.checkBox.setNetworkAllowed(true);
            this.checkBox.setCacheAllowed(true);
            this.checkBox.layoutContent(width, height);
            checkboxWidth = this.checkBox.getWidth();
            int checkboxHeight = this.checkBox.getHeight();
            // Centres the avatar vertically using its width; for example, a row height of 55 and
            // an avatar width of 40 give imageY = y + 27 - 20 = y + 7.
            int imageY = y + height / 2 - checkboxWidth / 2;
            imageX = !DeviceInfo2.isRtlLanguage() ? x + this.checkBox.getMarginTop() : x + width - (this.checkBox.getMarginBottom() + checkboxWidth);
            this.checkBox.setLocation(imageX, imageY);
            this.checkBox.paint(g, imageX, imageY, checkboxWidth, checkboxHeight);
        }
        this.nameField.setFont(this.font);
        // In left-to-right layout the name starts after the avatar plus padding; in right-to-left
        // it starts at the left padding. Either way its width leaves room for the avatar: 240 - 40
        // - 2*3 = 194.
        int labelX = !DeviceInfo2.isRtlLanguage() ? imageX + checkboxWidth + this.paddingSide : x + this.paddingSide;
        int labelY = y + this.paddingTop;
        int labelWidth = width - checkboxWidth - 2 * this.paddingSide;
        int labelHeight = height - this.paddingTop - this.paddingBottom;
        this.nameField.layoutContent(labelWidth, labelHeight);
        this.nameField.setColor(0x505350);
        this.nameField.paint(g, labelX, labelY, labelWidth, labelHeight);
    }

    public final void paintSelected(Graphics g, int x, int y, int width, int height, boolean isFocused) {
        // A focused row gets a grey fill and other rows white; the separator runs two pixels above
        // the row's bottom, inset by the side padding.
        g.setColor(isFocused ? -1644826 : 0xFFFFFF);
        g.fillRect(x, y, width, height);
        int separatorY = y + height - 2;
        g.setColor(0xD3D3D3);
        g.drawLine(x + this.paddingSide, separatorY, x + width - this.paddingSide, separatorY);
    }
}
