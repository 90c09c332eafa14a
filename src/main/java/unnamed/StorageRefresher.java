/*
 * Rebuilds StorageForm's items when run, after a chooser saves a value.
 */
package unnamed;

final class StorageRefresher implements Runnable {
    private final StorageForm form;

    StorageRefresher(StorageForm form) {
        this.form = form;
    }

    public void run() {
        this.form.reloadItems();
    }
}
