/*
 * Extends GestureHandler to follow the platform's VirtualKeyboard. The showNotify and hideNotify
 * that take an int, apart from the inherited no-argument ones, set the screen's max height and
 * bottom inset. They also hide the screen's own keyboard panel and rerun sizeChanged. The gesture
 * hooks attach and drop a keyboard visibility listener.
 */
package unnamed;

import com.nokia.mid.ui.VirtualKeyboard;

public class KeyboardAwareCanvas extends GestureHandler {
  private final Screen canvas;

  protected KeyboardAwareCanvas(Screen canvas) {
    super(canvas);
    this.canvas = canvas;
  }

  public void showNotify(int state) {
      // Max height resets to 0 and is set to the keyboard's top only while the keyboard is
      // visible. The inset is set outright when the old max height was 0; otherwise it only grows,
      // so inset 200 with keyboard 180 stays 200. Errors are swallowed, keeping any values already
      // set.
      int previousHeight = Screen.getMaxHeight(this.canvas);
      Screen.setMaxHeight(this.canvas, 0);

      try {
          if (VirtualKeyboard.isVisible()) {
              Screen.setMaxHeight(this.canvas, VirtualKeyboard.getYPosition());
              int keyboardHeight = VirtualKeyboard.getHeight();
              if (previousHeight == 0 && keyboardHeight > 0) {
                  Screen.setBottomInset(this.canvas, keyboardHeight);
              } else {
                  Screen.setBottomInset(this.canvas, Math.max(Screen.getBottomInset(this.canvas), keyboardHeight));
              }
          }
      } catch (Throwable e) {
      }

      if (this.canvas.keyboardPanel != null && this.canvas.keyboardPanel.isVisible()) {
          this.canvas.keyboardPanel.hide();
      }

      this.canvas.sizeChanged(this.canvas.getWidth(), this.canvas.getHeight());
  }

  public void hideNotify(int state) {
      Screen.setMaxHeight(this.canvas, 0);
      if (this.canvas.keyboardPanel != null && this.canvas.keyboardPanel.isVisible()) {
          this.canvas.keyboardPanel.hide();
      }

      this.canvas.sizeChanged(this.canvas.getWidth(), this.canvas.getHeight());
  }

   protected final void onGesturesEnabled() {
    VirtualKeyboard.setVisibilityListener(new WeakKeyboardListener(this));
  }

  protected final void onGesturesDisabled() {
    VirtualKeyboard.setVisibilityListener(null);
  }
}
