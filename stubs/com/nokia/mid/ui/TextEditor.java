/* Stand-in for Nokia's com.nokia.mid.ui.TextEditor (Nokia UI API), which no registry serves: only the members this project calls, working on MIDP.
 * It holds and edits its text and geometry; while visible and focused on the current Canvas it takes the phone's keys
 * and draws its text with caret over the Canvas, through EditorDisplayAccess (MicroEmulator's paint and key path). */
package com.nokia.mid.ui;

import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class TextEditor {
    private static final int LINE_MARGIN = 0;
    /* Editors that have a parent, as weak references: EditorDisplayAccess draws them and hands them the keys. */
    static final Vector editors = new Vector();

    private final StringBuffer content = new StringBuffer();
    private int maxSize;
    private final int constraints;
    private int caret;
    private Object parent;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean visible;
    private boolean focused;
    private boolean multiline;
    private int backgroundColor = 0;
    private int foregroundColor = 0xFF000000;
    private Font font = Font.getDefaultFont();
    private TextEditorListener listener;

    protected TextEditor(String text, int maxSize, int constraints, int width, int height) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize " + maxSize);
        }
        this.maxSize = maxSize;
        this.constraints = constraints;
        this.width = width;
        this.height = height;
        if (text != null) {
            replace(text);
            caret = content.length();
        }
    }

    /** An editor {@code rows} lines high. */
    public static TextEditor createTextEditor(int maxSize, int constraints, int width, int rows) {
        TextEditor editor = new TextEditor(null, maxSize, constraints, width, 0);
        editor.height = rows * editor.lineHeight();
        return editor;
    }

    /* Content */

    public String getContent() {
        return content.toString();
    }

    public void setContent(String text) {
        replace(text == null ? "" : text);
        caret = content.length();
        notifyListener(TextEditorListener.ACTION_CONTENT_CHANGE);
    }

    public void insert(String text, int position) {
        if (text == null) {
            throw new NullPointerException();
        }
        position = Math.max(0, Math.min(position, content.length()));
        StringBuffer result = new StringBuffer(content.toString());
        result.insert(position, text);
        replace(result.toString());
        if (caret >= position) {
            caret += text.length();
        }
        notifyListener(TextEditorListener.ACTION_CONTENT_CHANGE);
    }

    public void delete(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > content.length()) {
            throw new StringIndexOutOfBoundsException("delete " + offset + "+" + length);
        }
        StringBuffer result = new StringBuffer(content.toString());
        result.delete(offset, offset + length);
        replace(result.toString());
        if (caret > offset) {
            caret = Math.max(offset, caret - length);
        }
        notifyListener(TextEditorListener.ACTION_CONTENT_CHANGE);
    }

    public int size() {
        return content.length();
    }

    public int getMaxSize() {
        return maxSize;
    }

    /** Shrinking the limit truncates the content, as TextField does. */
    public int setMaxSize(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize " + maxSize);
        }
        this.maxSize = maxSize;
        if (content.length() > maxSize) {
            content.setLength(maxSize);
            caret = Math.min(caret, maxSize);
            notifyListener(TextEditorListener.ACTION_CONTENT_CHANGE);
        }
        return maxSize;
    }

    public int getCaretPosition() {
        return caret;
    }

    public void setCaret(int index) {
        if (index < 0 || index > content.length()) {
            throw new StringIndexOutOfBoundsException("caret " + index);
        }
        caret = index;
    }

    /* Placement and look */

    public void setParent(Object parent) {
        this.parent = parent;
        if (parent != null) {
            editors.addElement(new WeakReference(this));
            EditorDisplayAccess.install();
        }
    }

    public Object getParent() {
        return parent;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getPositionX() {
        return x;
    }

    public int getPositionY() {
        return y;
    }

    public void setSize(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
        if (focused) {
            EditorDisplayAccess.install();
        }
    }

    public boolean hasFocus() {
        return focused;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public boolean isMultiline() {
        return multiline;
    }

    public void setFont(Font font) {
        this.font = font != null ? font : Font.getDefaultFont();
    }

    public Font getFont() {
        return font;
    }

    public void setBackgroundColor(int argb) {
        backgroundColor = argb;
    }

    public void setForegroundColor(int argb) {
        foregroundColor = argb;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getLineMarginHeight() {
        return LINE_MARGIN;
    }

    /** Height of the whole content, wrapped to the editor's width. */
    public int getContentHeight() {
        return linesUpTo(content.length()) * lineHeight();
    }

    /** Top pixel of the first visible line: scrolled just far enough to show the caret line. */
    public int getVisibleContentPosition() {
        return Math.max(0, linesUpTo(caret) * lineHeight() - height);
    }

    public void setTextEditorListener(TextEditorListener listener) {
        this.listener = listener;
    }

    /* Keys and drawing, for EditorDisplayAccess */

    /** Takes a key press of the focused editor: returns false for the keys the Canvas gets (soft keys, select, ...). */
    boolean keyPressed(int keyCode) {
        if (keyCode == -1 || keyCode == -2) {
            // up and down leave the editor: the listener moves the focus
            notifyListener(keyCode == -1 ? TextEditorListener.ACTION_TRAVERSE_PREVIOUS : TextEditorListener.ACTION_TRAVERSE_NEXT);
        } else if (keyCode == -3 || keyCode == -4) {
            int to = caret + (keyCode == -3 ? -1 : 1);
            if (to < 0 || to > content.length()) {
                return false;
            }
            caret = to;
            notifyListener(TextEditorListener.ACTION_CARET_MOVE);
        } else if (keyCode == 8 || keyCode == -8) {
            if (caret > 0) {
                delete(caret - 1, 1);
            }
        } else if (keyCode >= 32 || (keyCode == 10 && multiline)) {
            try {
                insert(String.valueOf((char) keyCode), caret);
            } catch (IllegalArgumentException e) {
                // full, or a character the constraints do not take: the key does nothing
            }
        } else {
            return false;
        }
        repaintParent();
        return true;
    }

    /** Draws the text and, when focused, the caret at the editor's place on the Canvas. */
    void paint(Graphics g) {
        g.setClip(x, y, width, height);
        if ((backgroundColor & 0xFF000000) != 0) {
            g.setColor(backgroundColor & 0xFFFFFF);
            g.fillRect(x, y, width, height);
        }
        g.setFont(font);
        g.setColor(foregroundColor & 0xFFFFFF);
        int top = y - getVisibleContentPosition();
        int left = x;
        if (!multiline) {
            // scrolled just far enough to show the caret
            left -= Math.max(0, font.substringWidth(content.toString(), 0, caret) + 1 - width);
        }
        int lineStart = 0;
        int lineWidth = 0;
        for (int i = 0; i <= content.length(); i++) {
            // the end counts as a line break, which draws the last line
            char c = i < content.length() ? content.charAt(i) : '\n';
            int w = c == '\n' ? 0 : font.charWidth(c);
            boolean wrap = multiline && lineWidth > 0 && lineWidth + w > width;
            if (i == caret && focused && !wrap) {
                g.drawLine(left + lineWidth, top, left + lineWidth, top + font.getHeight() - 1);
            }
            if (c == '\n' || wrap) {
                g.drawSubstring(content.toString(), lineStart, i - lineStart, left, top, Graphics.TOP | Graphics.LEFT);
                top += lineHeight();
                lineStart = c == '\n' ? i + 1 : i;
                lineWidth = 0;
                if (wrap) {
                    i--;
                }
                continue;
            }
            lineWidth += w;
        }
    }

    private void repaintParent() {
        if (parent instanceof Canvas) {
            ((Canvas) parent).repaint();
        }
    }

    /* Internals */

    private int lineHeight() {
        return font.getHeight() + LINE_MARGIN;
    }

    /* Number of lines the first {@code end} characters take when wrapped at the editor's width. */
    private int linesUpTo(int end) {
        if (!multiline) {
            return 1;
        }
        int lines = 1;
        int lineWidth = 0;
        for (int i = 0; i < end; i++) {
            char c = content.charAt(i);
            if (c == '\n') {
                lines++;
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            if (lineWidth > 0 && lineWidth + w > width) {
                lines++;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        return lines;
    }

    /* Replaces the content, enforcing the size limit and the TextField input constraints; callers move the caret. */
    private void replace(String text) {
        if (text.length() > maxSize) {
            throw new IllegalArgumentException("text longer than " + maxSize);
        }
        if (!allowed(text)) {
            throw new IllegalArgumentException("text not allowed by constraints " + constraints);
        }
        content.setLength(0);
        content.append(text);
    }

    private boolean allowed(String text) {
        int mode = constraints & TextField.CONSTRAINT_MASK;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean digit = c >= '0' && c <= '9';
            if (mode == TextField.NUMERIC && !(digit || (c == '-' && i == 0))) {
                return false;
            }
            if (mode == TextField.DECIMAL && !(digit || c == '.' || (c == '-' && i == 0))) {
                return false;
            }
            if (mode == TextField.PHONENUMBER && !(digit || "+*#pw".indexOf(c) >= 0)) {
                return false;
            }
        }
        return true;
    }

    private void notifyListener(int actions) {
        TextEditorListener l = listener;
        if (l != null) {
            l.inputAction(this, actions);
        }
    }
}
