/*
 * Success callback for the current language download: has the main controller reload its strings.
 */
package unnamed;

final class LangsDownloadCallback extends SafeTask {

    LangsDownloadCallback(String name, int priority) {
        super(name, 2);
    }

    protected final void execute() {
        MainController.getInstance();
        MainController.loadStrings();
    }
}
