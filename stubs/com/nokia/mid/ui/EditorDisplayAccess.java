/* Part of the stand-in for Nokia's com.nokia.mid.ui.TextEditor (Nokia UI API), which no registry serves:
 * on the phone the native editor is drawn over the Canvas and takes the keys while it has focus. In MicroEmulator the
 * device's paint and key events all go through the MIDlet's DisplayAccess, so this wraps it: after the Canvas paints,
 * the visible editors of the current Canvas draw themselves; the focused one takes a key before the Canvas does.
 * The Gesture API stand-in installs it too: after the Displayable, GestureRecognizer gets the pointer events, to make
 * the gestures of a registered container. */
package com.nokia.mid.ui;

import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.gestures.GestureRecognizer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.DisplayableUI;

public final class EditorDisplayAccess implements DisplayAccess {
    private final DisplayAccess display;
    // the key whose press the editor took: its release is the editor's too
    private int takenKey = 0;

    private EditorDisplayAccess(DisplayAccess display) {
        this.display = display;
    }

    /** Wraps the running MIDlet's DisplayAccess once it has one. */
    public static void install() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null && access.getDisplayAccess() != null && !(access.getDisplayAccess() instanceof EditorDisplayAccess)) {
            access.setDisplayAccess(new EditorDisplayAccess(access.getDisplayAccess()));
        }
    }

    /* The visible editors on the current Canvas, or with focusOnly the focused one; null when none. */
    private TextEditor[] shownEditors(boolean focusOnly) {
        Displayable current = display.getCurrent();
        Vector shown = new Vector();
        synchronized (TextEditor.editors) {
            for (int i = TextEditor.editors.size() - 1; i >= 0; i--) {
                TextEditor editor = (TextEditor) ((WeakReference) TextEditor.editors.elementAt(i)).get();
                if (editor == null) {
                    TextEditor.editors.removeElementAt(i);
                } else if (current != null && editor.getParent() == current && editor.isVisible() && (!focusOnly || editor.hasFocus())
                        && !shown.contains(editor)) {
                    shown.addElement(editor);
                }
            }
        }
        if (shown.isEmpty()) {
            return null;
        }
        TextEditor[] result = new TextEditor[shown.size()];
        shown.copyInto(result);
        return result;
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        display.paint(g);
        TextEditor[] shown = shownEditors(false);
        for (int i = 0; shown != null && i < shown.length; i++) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(shown[i].getPositionX(), shown[i].getPositionY(), shown[i].getWidth(), shown[i].getHeight());
            shown[i].paint(g);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void keyPressed(int keyCode) {
        TextEditor[] focused = shownEditors(true);
        if (focused != null && focused[0].keyPressed(keyCode)) {
            takenKey = keyCode;
            return;
        }
        takenKey = 0;
        display.keyPressed(keyCode);
    }

    public void keyRepeated(int keyCode) {
        if (keyCode == takenKey) {
            TextEditor[] focused = shownEditors(true);
            if (focused != null) {
                focused[0].keyPressed(keyCode);
            }
            return;
        }
        display.keyRepeated(keyCode);
    }

    public void keyReleased(int keyCode) {
        if (keyCode == takenKey) {
            takenKey = 0;
            return;
        }
        display.keyReleased(keyCode);
    }

    public void pointerPressed(int x, int y) {
        Displayable current = display.getCurrent();
        display.pointerPressed(x, y);
        GestureRecognizer.pointerPressed(display.getDisplay(), current, x, y);
    }

    public void pointerReleased(int x, int y) {
        display.pointerReleased(x, y);
        GestureRecognizer.pointerReleased(x, y);
    }

    public void pointerDragged(int x, int y) {
        display.pointerDragged(x, y);
        GestureRecognizer.pointerDragged(x, y);
    }

    /* The rest is the wrapped DisplayAccess's */

    public void commandAction(Command c, Displayable d) {
        display.commandAction(c, d);
    }

    public Display getDisplay() {
        return display.getDisplay();
    }

    public boolean isFullScreenMode() {
        return display.isFullScreenMode();
    }

    public void serviceRepaints() {
        display.serviceRepaints();
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public DisplayableUI getCurrentUI() {
        return display.getCurrentUI();
    }

    public void setCurrent(Displayable d) {
        display.setCurrent(d);
    }

    public void sizeChanged() {
        display.sizeChanged();
    }

    public void repaint() {
        display.repaint();
    }

    public void clean() {
        display.clean();
    }
}
