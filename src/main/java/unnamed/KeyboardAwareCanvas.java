package unnamed;

import com.nokia.mid.ui.VirtualKeyboard;

public class KeyboardAwareCanvas extends GestureHandler {
  private final UiCanvas canvas;

  protected KeyboardAwareCanvas(UiCanvas canvas) {
    super(canvas);
    this.canvas = canvas;
  }

  public void showNotify(int state) {
      int previousHeight = UiCanvas.getMaxHeight(this.canvas);
      UiCanvas.setMaxHeight(this.canvas, 0);

      try {
          if (VirtualKeyboard.isVisible()) {
              UiCanvas.setMaxHeight(this.canvas, VirtualKeyboard.getYPosition());
              int keyboardHeight = VirtualKeyboard.getHeight();
              if (previousHeight == 0 && keyboardHeight > 0) {
                  UiCanvas.setBottomInset(this.canvas, keyboardHeight);
              } else {
                  UiCanvas.setBottomInset(this.canvas, Math.max(UiCanvas.getBottomInset(this.canvas), keyboardHeight));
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
      UiCanvas.setMaxHeight(this.canvas, 0);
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
