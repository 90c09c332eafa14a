/*
 * Draws one row of GroupBrowserScreen. The row has the PhotoListItem photo, the group's display
 * name as a one-line title, and a one-line subtitle naming some members. The constructor composes
 * the subtitle once. paint only lays out and draws the two text items at fixed offsets, switching
 * colors on focus and anchoring them right in RTL languages.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class GroupRowItem extends PhotoListItem
{
    private Screen parentScreen;
    private ChatEntry group;
    private final int maxNames;
    private final int padding;
    private final int gap;
    private final int focusTextColor;
    private final int textColor;
    private final int focusSubColor;
    private final int subColor;
    private final int lineSpacing;
    private final LinkTextItem titleItem;
    private final LinkTextItem subtitleItem;
    private final GroupBrowserScreen owner;

    public GroupRowItem(final GroupBrowserScreen owner, final ChatEntry group, final Screen parentScreen) {
        super(group.jid, parentScreen);
        this.owner = owner;
        this.maxNames = 5;
        this.padding = 3;
        this.gap = 3;
        this.focusTextColor = 16777215;
        this.textColor = 3158063;
        this.focusSubColor = 10866675;
        this.subColor = 10528170;
        this.lineSpacing = 3;
        this.group = group;
        this.parentScreen = parentScreen;
        final String displayName = ChatSessionManager.getInstance().getDisplayName(this.group.jid);
        this.titleItem = new LinkTextItem(4);
        this.titleItem.setText(displayName);
        this.titleItem.setMaxLines(1);
        this.titleItem.setEllipsis(true);
        // Anchor 8 is Graphics.RIGHT in LCDUI, so a name that starts with RTL text aligns to the
        // right edge.
        if (TextUtils2.startsWithRtl(displayName)) {
            this.titleItem.setAnchor(8);
        }
        Vector copyNames;
        // copyNames must return non-null here. When it is empty, the info is saved and the names
        // are copied again.
        if ((copyNames = this.group.info.copyNames()).isEmpty()) {
            ChatSessionManager.getInstance().getStore().saveInfo(this.group.jid, this.group.info);
            copyNames = this.group.info.copyNames();
        }
        // The suffix is the owner's group name followed by string 75.
        final String str = new StringBuffer().append(GroupBrowserScreen.getGroupName(owner)).append(", ").append(LangResources.getString(75)).toString();
        String text = "";
        int limit;
        // Only the first five names are ever scanned.
        if (copyNames.size() > 5) {
            limit = 5;
        }
        else {
            limit = copyNames.size();
        }
        int shown = 0;
        // Lists up to three other member names besides the shared contact and the own entry
        if (copyNames.size() > 2) {
            // Names whose display form equals the group name or string 75 are skipped, and at most
            // three others are kept. Example: with names A, B, C, D, where B matches the group
            // name, the text becomes "A, C, D, ".
            for (int i = 0; i < limit && shown < 3; ++i) {
                final String s = (String)copyNames.elementAt(i);
                String displayName2;
                if (!(displayName2 = ChatSessionManager.getInstance().getDisplayName(s)).equals(GroupBrowserScreen.getGroupName(owner)) && !displayName2.equals(LangResources.getString(75))) {
                    text = text + displayName2 + ", ";
                    ++shown;
                }
            }
        }
        // Lists of five or fewer names end with the suffix; longer lists end with " ... " and no
        // suffix. Example: with 7 names, the first five are scanned, up to three are shown, then "
        // ... ".
        if (copyNames.size() <= 5) {
            text = text + str;
        }
        else {
            text = text + " ... ";
        }
        this.subtitleItem = new LinkTextItem(4);
        this.subtitleItem.setText(text);
        this.subtitleItem.setMaxLines(1);
        this.subtitleItem.setEllipsis(true);
        if (TextUtils2.startsWithRtl(text)) {
            this.subtitleItem.setAnchor(8);
        }
    }

    public final void paint(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean focused) {
        super.paint(graphics, x, y, width, height, focused);
        final Bounds clipToRect = GraphicsClipUtil.clipToRect(graphics, x, y, width, height);
        // Text starts after the 53-pixel photo plus 3 pixels of padding, or at x in RTL. The width
        // loses 53+3+3, so a width of 240 gives 181.
        final int textX = DeviceInfo2.isRtlLanguage() ? x : x + 53 + 3;
        final int textY = y + 5;
        final int textWidth = width - 53 - 3 - 3;
        final int lineHeight = TextUtils2.plainFont.getHeight();
        this.titleItem.setFont(TextUtils2.plainFont);
        this.titleItem.setColor(focused ? 16777215 : 3158063);
        if (DeviceInfo2.isRtlLanguage()) {
            this.titleItem.setAnchor(8);
        }
        this.titleItem.layoutContent(textWidth, lineHeight);
        this.titleItem.paint(graphics, textX, textY, textWidth, lineHeight);
        // The subtitle sits one plain-font line below the title and is laid out with that same
        // line height.
        final int subtitleY = textY + lineHeight;
        this.subtitleItem.setFont(TextUtils2.smallPlainFont);
        this.subtitleItem.setColor(focused ? 10866675 : 10528170);
        if (DeviceInfo2.isRtlLanguage()) {
            this.subtitleItem.setAnchor(8);
        }
        this.subtitleItem.layoutContent(textWidth, lineHeight);
        this.subtitleItem.paint(graphics, textX, subtitleY, textWidth, lineHeight);
        // Restores the clip that clipToRect saved.
        GraphicsClipUtil.setClip(graphics, clipToRect);
    }
}
