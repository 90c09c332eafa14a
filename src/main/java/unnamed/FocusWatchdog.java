/*
 * Scheduled check that reopens the screen's editor when it has lost focus, or is suspended, hidden
 * or showing override text.
 */
package unnamed;

final class FocusWatchdog extends SafeTask {
    private final TextInputField2 screen;

    FocusWatchdog(TextInputField2 screen, String label, int priority) {
        super(label, 1);
        this.screen = screen;
    }

    public final void execute() {
        if (!this.screen.hasFocus() || TextInputField2.isSuspended(this.screen) || TextInputField2.getOverrideText(this.screen) != null || TextInputField2.isHidden(this.screen)) {
            this.screen.showEditor();
        }
    }
}
