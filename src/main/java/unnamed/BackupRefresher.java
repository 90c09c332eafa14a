/*
 * Runnable handed to option choosers that rebuilds BackupForm's items once a value is saved.
 */
package unnamed;

final class BackupRefresher implements Runnable {
    private final BackupForm form;

    BackupRefresher(BackupForm form) {
        this.form = form;
    }

    public void run() {
        this.form.reloadItems();
    }
}
