/*
 * Rebuilds the quality form's items when run, after a chooser saves a value.
 */
package unnamed;

final class QualityRefresher implements Runnable {
    private final QualityForm form;

    QualityRefresher(QualityForm form) {
        this.form = form;
    }

    public void run() {
        this.form.reloadItems();
    }
}
