/*
 * A single text box inside a margined container whose background sprite is white when focused and
 * transparent otherwise. While locked, the field refuses to lose focus, traverse out or detach.
 * Layout keeps it at least one line of text tall.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextInputField extends Container {
    public final LinkTextItem textBox;
    private boolean locked;

    public TextInputField(Font font) {
        super(36L, false);
        this.locked = false;
        setMargins(0, 4, 0, 4);
        setFocus(false);

        this.textBox = new LinkTextItem("", font, 0, 1);
        this.textBox.setMargins(5, 11, 8, 11);
        this.textBox.setAnchor(20);
        this.textBox.setPaddingTop(2);
        add(this.textBox);
    }

    /**
     * Returns false and leaves the text unchanged when it is empty. Otherwise it replaces the text
     * with TextUtils2.trimLastCluster of it.
     */
    public final boolean submitText() {
        String text = this.textBox.getText();
        if (text.length() == 0) {
            return false;
        }
        
        setText(TextUtils2.trimLastCluster(text));
        return true;
    }

    public final void setText(String text) {
        this.textBox.setText(text);
    }

    public final void setInputMode(int mode) {
        this.textBox.setMaxLines(3);
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setFocus(boolean focus) {
        // A locked field ignores setFocus(false) entirely, so neither the background nor the focus
        // changes.
        if (!focus && this.locked) {
            return;
        }
        
        if (focus) {
            setBackgroundBorder(ImageAssets.chatInputWhiteImage);
        } else {
            setBackgroundBorder(ImageAssets.chatInputTransparentImage);
        }
        
        super.setFocus(focus);
    }

    public final void traverseOut() {
        if (!this.locked) {
            super.traverseOut();
        }
    }

    public final void detach() {
        if (!this.locked) {
            super.detach();
        }
    }

    public final void layoutContent2(int maxWidth, int maxHeight) {
        super.layoutContent2(maxWidth, maxHeight);
        
        int minHeight = getMarginTop2() + this.textBox.getPaddingTop() + 
                       this.textBox.getLineHeight() + this.textBox.getPaddingBottom() + 
                       getMarginBottom2();
        
        // The one-line height floor is itself capped by maxHeight. For example, parts summing to
        // 35 with maxHeight 30 give a height of at least 30.
        setSize(getWidth(), Math.max(getHeight(), Math.min(minHeight, maxHeight)));
    }
}
