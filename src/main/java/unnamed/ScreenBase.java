/*
 * Screen whose display work is done by a ScreenCanvas that it creates in its constructor and hands
 * out as its Displayable. The canvas receives platform events and calls the matching method here,
 * which subclasses may override. The defaults below pass each event back to the canvas's super*
 * method, which runs the plain Canvas handler instead of re-entering this screen. Repaint, size
 * and full-screen calls go straight to the canvas.
 */
package unnamed;

import com.nokia.mid.ui.TextEditor;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/*
 * Screen that forwards its canvas operations to a ScreenCanvas.
 */
public abstract class ScreenBase
		extends Displayable2 {
	/* Components */

	private ScreenCanvas canvas;
	/**
	 * Read by the ScreenCanvas constructor through isFullScreen, so a canvas built after this is
	 * set starts in full-screen mode.
	 */
	private boolean fullScreen; // remember if fullScreen was set
	private Vector editors; // text editors

	/* Constructors */

	/**
	 * Will be called by the derived class.
	 */
	protected ScreenBase() {
		ensureCanvas();
	}

	/* Internal operations */

	private ScreenCanvas ensureCanvas() {
		ScreenCanvas si;

		// The canvas is created at most once, and every later call returns that same instance.
		if ((si = canvas) == null) {
			canvas = si = new ScreenCanvas(this);
		}
		return si;
	}

	/* Operations for ScreenCanvas accessibility. */

	public final Displayable getCanvas() {
		return canvas;
	}

	public final Displayable createDisplayable() {
		return ensureCanvas();
	}

	final boolean isFullScreen() {
		return fullScreen;
	}

	protected final void addTextEditor(TextEditor te) {
		if (editors == null) {
			editors = new Vector();
		}
		// The vector holds each editor once, but setParent still runs on every call.
		if (!editors.contains(te)) {
			editors.addElement(te);
		}
		te.setParent(ensureCanvas());
	}

	/**
	 * Calling superHideNotify instead of hideNotify keeps the event from looping back here through
	 * the canvas.
	 */
	protected void hideNotify() {
		ScreenCanvas si;

		if ((si = canvas) != null) {
			si.superHideNotify();
		}
	}

	protected void keyPressed(int keyCode) {
		ScreenCanvas si;

		if ((si = canvas) != null) {
			si.superKeyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		ScreenCanvas si;

		if ((si = canvas) != null) {
			si.superKeyReleased(keyCode);
		}
	}

	protected void keyRepeated(int keyCode) {
		ScreenCanvas si;

		if ((si = canvas) != null) {
			si.superKeyRepeated(keyCode);
		}
	}

	protected abstract void paint(Graphics g);

	protected void pointerDragged(int x, int y) {
		ScreenCanvas si;

		if ((si = canvas) != null) {
			si.superPointerDragged(x, y);
		}
	}

	protected void pointerPressed(int x, int y) {
		ScreenCanvas si;

		if ((si = canvas) != null) {
			si.superPointerPressed(x, y);
		}
	}

	protected void pointerReleased(int x, int y) {
		ScreenCanvas si;

		if ((si = canvas) != null) {
			si.superPointerReleased(x, y);
		}
	}

    public final void repaint() {
        ScreenCanvas si;

        if ((si = canvas) != null) {
            si.repaint();
        }
    }

	public final void repaint(int x, int y, int w, int h) {
		ScreenCanvas si;

		if ((si = canvas) != null) {
			si.repaint(x, y, w, h);
		}
	}

	public final void serviceRepaints() {
		ScreenCanvas si;

		if ((si = canvas) != null) {
			si.serviceRepaints();
		}
	}

	public final void setFullScreenMode(boolean mode /* unused */) {
		// The argument is not consulted: both the flag and the canvas are always switched to
		// full-screen.
		fullScreen = true;

		ScreenCanvas si;

		if ((si = canvas) != null) {
			si.setFullScreenMode(true);
		}
	}

	protected void showNotify() {
		ScreenCanvas si;

		if ((si = canvas) != null) {
			si.superShowNotify();
		}
	}

	protected void sizeChanged(int w, int h) {
		ScreenCanvas si;

		if ((si = canvas) != null) {
			si.superSizeChanged(w, h);
		}
	}

	/**
	 * Returns 0 while no canvas exists.
	 */
	public final int getHeight() {
		ScreenCanvas si;

		if ((si = canvas) != null) {
			return si.getHeight();
		}
		return 0;
	}

	public final int getWidth() {
		ScreenCanvas si;

		if ((si = canvas) != null) {
			return si.getWidth();
		}
		return 0;
	}
}
