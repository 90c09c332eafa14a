/*
 * Runs the bulk action confirmed on BackupForm, removeAll in remove-all mode and saveAll
 * otherwise, then resets the main screen's tabs and rebuilds the form's items and layout.
 */
package unnamed;

final class ArchiveAllTask extends SafeTask {
    private final BackupForm form;

    ArchiveAllTask(BackupForm form, String name) {
        super(name);
        this.form = form;
    }

    public void execute() {
        if (this.form.isRemoveAllMode()) {
            RecordMaintenance.removeAll();
        } else {
            RecordMaintenance.saveAll();
        }
        ChatSessionManager.getInstance().getMainScreen().deactivateAllTabs(false, true);
        this.form.reloadItems();
        this.form.requestLayout();
    }
}
