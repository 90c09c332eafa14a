/*
 * Forwards keyboard show and hide events to a canvas it holds only weakly, so registering it with
 * the keyboard does not keep the canvas alive. Events that arrive after the canvas is collected
 * are dropped.
 */
package unnamed;

import com.nokia.mid.ui.KeyboardVisibilityListener;

import java.lang.ref.WeakReference;

final class WeakKeyboardListener implements KeyboardVisibilityListener {
	private final WeakReference canvasRef;

	public WeakKeyboardListener(KeyboardAwareCanvas canvas) {
		canvasRef = new WeakReference(canvas);
	}

	public final void showNotify(int param) {
		KeyboardAwareCanvas canvas;
		if ((canvas = (KeyboardAwareCanvas)canvasRef.get()) != null)
			canvas.showNotify(param);
	}

	public final void hideNotify(int param) {
		KeyboardAwareCanvas canvas;
		if ((canvas = (KeyboardAwareCanvas)canvasRef.get()) != null)
			canvas.hideNotify(param);
	}

}
