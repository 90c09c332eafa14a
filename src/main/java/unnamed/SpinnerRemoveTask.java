/*
 * Stops the screen's status spinner, detaches it and requests a new layout; when resetFocus is set
 * it also clears the focus. SupportScreen posts it through callSerially, so it runs on the display
 * thread.
 */
package unnamed;

final class SpinnerRemoveTask extends SafeTask {
  private final SupportScreen owner;
  private final boolean resetFocus;

  SpinnerRemoveTask(SupportScreen owner, String name, boolean resetFocus) {
    super(name);
    this.owner = owner;
    this.resetFocus = resetFocus;
  }

  public final void execute() {
    SupportScreen.getSpinner(this.owner).stop();
    this.owner.removeListener(SupportScreen.getSpinner(this.owner));
    this.owner.requestLayout();
    if (this.resetFocus) {
      this.owner.setFocus2((Widget) null);
    }

  }
}
