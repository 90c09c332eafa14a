package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One message in a chat bubble: its text (or the kind of media with the
 * caption), the time and, for own messages, the delivery status.
 */
public final class MessageItem extends Widget implements TitleSource {

    private static final Font textFont = TextUtils2.plainFont;
    private static final Font timeFont = TextUtils2.smallPlainFont;
    private static final int STATUS_WIDTH = 17;
    private static final int STATUS_HEIGHT = 13;
    private static final int TRANSFER_WIDTH = 18;

    final Message message;
    private Vector lines = new Vector();
    private String time = "";
    private int transferWidth;
    /** A photo's thumbnail, as it came with the message (its data), shown above its text. */
    private Image thumb;

    public MessageItem(Message message) {
        super(1L); // takes the focus (a tap, the arrow keys): Send to and View act on it
        this.message = message;
        refreshTransfer();
        if (message.mediaType == 1 && message.dataFormat == 0 && message.hasData()) {
            try {
                byte[] jpeg = message.getBytes();
                thumb = Image.createImage(jpeg, 0, jpeg.length);
            } catch (Exception e) {
                thumb = null;
            }
        }
    }


    /** The sender's name over a group's bubbles (BubbleHeader). */
    public final String getTitle() {
        return FileListItem.name(message.participant);
    }

    public final String getSubtitle() {
        return null;
    }

    /** Room kept next to the bubble for the progress of a media transfer. */
    public final int getTransferStatus() {
        return transferWidth;
    }

    public final void refreshTransfer() {
        transferWidth = (message.mediaType != 0 && message.mediaType != 7 && message.state != 0)
                ? TRANSFER_WIDTH : 0;
    }

    private String text() {
        if (message.mediaType == 0 || message.mediaType == 7) {
            return message.dataFormat == 0 && message.hasData() ? message.getData() : "";
        }
        String kind = ChatEntry.buildPreviewText(message, 50);
        return message.caption != null ? kind + '\n' + message.caption : kind;
    }

    /** The width the message takes at most in the given width, with its margins. */
    public final int clampWidth(int maxWidth) {
        int inner = maxWidth - getMarginLeft() - getMarginRight();
        return Math.min(maxWidth, contentWidth(TextUtils2.wrapText(textFont, text(), inner))
                + getMarginLeft() + getMarginRight());
    }

    private int footerWidth() {
        return timeFont.stringWidth(TimeFormatter2.formatTime(message.timestamp))
                + (message.key.fromMe ? STATUS_WIDTH + 2 : 0);
    }

    private int contentWidth(Vector wrapped) {
        int width = Math.max(footerWidth(), thumb != null ? thumb.getWidth() : 0);
        for (int i = 0; i < wrapped.size(); i++) {
            width = Math.max(width, textFont.stringWidth((String) wrapped.elementAt(i)));
        }
        return width;
    }

    public final void layoutContent(int maxWidth, int maxHeight) {
        time = TimeFormatter2.formatTime(message.timestamp);
        lines = TextUtils2.wrapText(textFont, text(), Math.max(maxWidth, footerWidth()));
        int height = (thumb != null ? thumb.getHeight() : 0) + lines.size() * textFont.getHeight()
                + Math.max(timeFont.getHeight(), STATUS_HEIGHT);
        setSize(Math.min(contentWidth(lines), maxWidth), Math.min(height, maxHeight));
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        if (hasFocus()) {
            ImageAssets.activeGradientImage.draw(g, x, y, width, height);
        }
        if (thumb != null) {
            g.drawImage(thumb, x, y, Graphics.TOP | Graphics.LEFT);
            y += thumb.getHeight();
        }
        g.setFont(textFont);
        g.setColor(0x000000);
        int lineHeight = textFont.getHeight();
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        int footerY = y + lines.size() * lineHeight;
        int right = x + width;
        if (message.key.fromMe) {
            right -= STATUS_WIDTH;
            MessageStatusIcon.drawStatusIcon(g, message, right, footerY, STATUS_WIDTH, STATUS_HEIGHT,
                    false, message.mediaType != 0, message.broadcast);
            right -= 2;
        }
        g.setFont(timeFont);
        g.setColor(0x828282);
        g.drawString(time, right, footerY, Graphics.TOP | Graphics.RIGHT);
    }
}
