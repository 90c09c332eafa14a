/*
 * Thread started by ShareMediaForm's constructor that sets the session foreground value, stops and
 * detaches the form's spinner, then resets the form's first item and relayouts.
 */
package unnamed;

final class FavsMonitorTask extends SafeThread {
    private final ShareMediaForm form;

    FavsMonitorTask(ShareMediaForm form, String name) {
        super(name);
        this.form = form;
    }

    public void execute() {
        ChatSessionManager.getInstance().foreground.set(Boolean.TRUE, 0L);
        ShareMediaForm.getMonitor(form).stop();
        this.form.removeListener(ShareMediaForm.getMonitor(form));
        this.form.resetFirstItem();
        this.form.requestLayout();
    }
}
