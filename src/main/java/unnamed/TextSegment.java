/*
 * One run of text on a laid-out line, with its width, its optional link and the hit bounds that
 * paint sets; it adds itself to its link's segment list. Under word wrap, emoji runs measure 18 px
 * per character, so three give 54.
 */
package unnamed;

import javax.microedition.lcdui.Font;

final class TextSegment
{
    public final TextBlock text;
    public final LinkTarget link;
    public Bounds bounds;
    private final LinkTextItem owner;

    public TextSegment(
        LinkTextItem owner,
        String value,
        Font font,
        LinkTarget target)
    {
        this.owner = owner;
        this.bounds = null;

        int width;

        if (value.length() == 0
            || !LinkTextItem.isWordWrap(owner)
            || !AppUtils.isEmojiPua(value.charAt(0))) {
            width = font.stringWidth(TextUtils2.stripBullet(value));
        }
        else {
            width = value.length() * 18;
        }

        this.text = new TextBlock(value, width);
        this.link = target;

        if (target != null)
            target.segments.addElement(this);
    }
}
