/*
 * Canvas that acts as the on-screen face of a ScreenBase: each platform callback goes to the
 * owning screen, or to the default Canvas handler when no owner is reachable. Every callback runs
 * inside a catch-all that logs the throwable and reports it through LicenseStore.reportException,
 * so UI errors do not reach the platform. The owner is held by a weak reference, plus a strong one
 * from showNotify to hideNotify, so the screen stays reachable while shown. The super* methods
 * give ScreenBase access to the plain Canvas handlers.
 */
package unnamed;

import java.lang.ref.WeakReference;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScreenCanvas
		extends Canvas {
	/* Components */

	private WeakReference ownerRef;
	/**
	 * Strong reference that is set in showNotify and cleared in hideNotify, so it is null while
	 * the canvas is hidden.
	 */
	private ScreenBase owner;

	/* Constructors */

	public ScreenCanvas(ScreenBase l) {
		ownerRef = new WeakReference(l);
		// Copies the owner's full-screen flag at creation.
		if (l.isFullScreen()) {
			setFullScreenMode(true);
		}
	}

	/* Internal operations */

	public final ScreenBase getOwner() {
		ScreenBase si;

		// The strong reference is preferred; otherwise the weak one is used, which yields null
		// once the screen has been collected.
		if ((si = owner) != null) {
			return si;
		}
		if (ownerRef != null) {
			return (ScreenBase) ownerRef.get();
		}
		return null;
	}

	private void reportError(Throwable t) {
		String msg = "uncaught UI exception in [";
		// Closing brackets in the owner's text become braces so that the final ']' ends the
		// bracketed name; an owner text of A[1] gives uncaught UI exception in [A[1}].
		msg += toString().replace(']', '}');
		msg += ']';
		LicenseStore.reportException(true, msg, t);
	}

	/**
	 * Uses the owner's text when one is reachable, so log entries and error reports name the
	 * screen rather than the canvas.
	 */
	public final String toString() {
		ScreenBase si;

		if ((si = getOwner()) != null) {
			return si.toString();
		}
		return super.toString();
	}

	/* Delegation */

	protected final void hideNotify() {
		try {
			ScreenBase si;

			if ((si = getOwner()) != null) {
				// The strong reference is dropped before the owner's handler runs, so it is
				// released even if that handler throws.
				owner = null;
				si.hideNotify();
				return;
			}
			super.hideNotify();
		} catch (Throwable t) {
			AppUtils.logEntry(1730198014210922781L, new Object[]{t});

			reportError(t);
		}
	}

	final void superHideNotify() {
		super.hideNotify();
	}

	protected final void keyPressed(int keyCode) {
		try {
			ScreenBase si;

			if ((si = getOwner()) != null) {
				si.keyPressed(keyCode);
				return;
			}
			super.keyPressed(keyCode);
		} catch (Throwable t) {
			// The key code is logged together with the throwable before the error is reported.
			AppUtils.logEntry(-8480365377345474551L, new Object[]{String.valueOf(keyCode), t});

			reportError(t);
		}
	}

	final void superKeyPressed(int keyCode) {
		super.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		try {
			ScreenBase si;

			if ((si = getOwner()) != null) {
				si.keyReleased(keyCode);
				return;
			}
			super.keyReleased(keyCode);
		} catch (Throwable t) {
			AppUtils.logEntry(-7620637663434949657L, new Object[]{String.valueOf(keyCode), t});

			reportError(t);
		}
	}

	final void superKeyReleased(int keyCode) {
		super.keyReleased(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		try {
			ScreenBase si;

			if ((si = getOwner()) != null) {
				si.keyRepeated(keyCode);
				return;
			}
			super.keyRepeated(keyCode);
		} catch (Throwable t) {
			AppUtils.logEntry(6518329064955641955L, new Object[]{String.valueOf(keyCode), t});

			reportError(t);
		}
	}

	final void superKeyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}

	protected final void paint(Graphics g) {
		try {
			ScreenBase si;

			if ((si = getOwner()) != null) {
				// There is no fallback here: Canvas.paint is abstract, so nothing is drawn without
				// an owner.
				si.paint(g);
			}
		} catch (Throwable t) {
			AppUtils.logEntry(-3390736977503649205L, new Object[]{t});

			reportError(t);
		}
	}

	protected final void pointerDragged(int x, int y) {
		try {
			ScreenBase si;

			if ((si = getOwner()) != null) {
				si.pointerDragged(x, y);
				return;
			}
			super.pointerDragged(x, y);
		} catch (Throwable t) {
			AppUtils.logEntry(-5532522596547946855L,
					new Object[]{String.valueOf(x), String.valueOf(y), t});

			reportError(t);
		}
	}

	final void superPointerDragged(int x, int y) {
		super.pointerDragged(x, y);
	}

	protected final void pointerPressed(int x, int y) {
		try {
			ScreenBase si;

			if ((si = getOwner()) != null) {
				si.pointerPressed(x, y);
				return;
			}
			super.pointerPressed(x, y);
		} catch (Throwable t) {
			AppUtils.logEntry(2385729401126540390L,
					new Object[]{String.valueOf(x), String.valueOf(y), t});

			reportError(t);
		}
	}

	final void superPointerPressed(int x, int y) {
		super.pointerPressed(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		try {
			ScreenBase si;

			if ((si = getOwner()) != null) {
				si.pointerReleased(x, y);
				return;
			}
			super.pointerReleased(x, y);
		} catch (Throwable t) {
			AppUtils.logEntry(7985721360518981115L,
					new Object[]{String.valueOf(x), String.valueOf(y), t});

			reportError(t);
		}
	}

	final void superPointerReleased(int x, int y) {
		super.pointerReleased(x, y);
	}

	protected final void showNotify() {
		try {
			ScreenBase si;

			if ((si = getOwner()) != null) {
				// Holds the owner strongly for as long as the canvas is shown.
				owner = si;
				si.showNotify();
				return;
			}
			super.showNotify();
		} catch (Throwable t) {
			AppUtils.logEntry(-1024248364233235269L, new Object[]{t});

			reportError(t);
		}
	}

	final void superShowNotify() {
		super.showNotify();
	}

	protected final void sizeChanged(int w, int h) {
		try {
			ScreenBase si;

			if ((si = getOwner()) != null) {
				si.sizeChanged(w, h);
				return;
			}
			super.sizeChanged(w, h);
		} catch (Throwable t) {
			AppUtils.logEntry(3140270354216241352L,
					new Object[]{String.valueOf(w), String.valueOf(h), t});

			reportError(t);
		}
	}

	final void superSizeChanged(int w, int h) {
		super.sizeChanged(w, h);
	}
}
