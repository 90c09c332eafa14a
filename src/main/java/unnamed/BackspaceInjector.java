/*
 * Runs on the display thread after a filter pass ends, and may reset the owning list's filter.
 */
package unnamed;

final class BackspaceInjector extends SafeTask {
    private final ContactFilterTask owner;

    BackspaceInjector(ContactFilterTask owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final void execute() {
        // Acts only on limited or half keyboards, with a pending task, a list that is not busy,
        // and empty search text.
        if ((Widget.hasLimitedKeyboard || Widget.hasHalfKeyboard) && ContactListView.getPendingTask(ContactFilterTask.getOwner(this.owner)) != null && !ContactListView.isBusy(ContactFilterTask.getOwner(this.owner)) && ContactFilterTask.getOwner(this.owner).searchField.editor.getContent().length() == 0) {
            ContactFilterTask.getOwner(this.owner).resetFilter();
        }
    }
}
