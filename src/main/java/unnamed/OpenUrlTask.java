/*
 * Opens a URL through SupportScreen.openUrl. The given screen is shown again only if the platform
 * request succeeded; on failure openUrl has already shown an alert that names the second address.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

final class OpenUrlTask extends SafeTask {
    private final String url;
    private final Screen screen;

    OpenUrlTask(String name, String url, Screen screen) {
        super(name);
        this.url = url;
        this.screen = screen;
    }

    public final void execute() {
        if (SupportScreen.openUrl(this.url, "https://www.messenger.example/s40/apn.php", this.screen)) {
            ContactListMidlet.getInstance()._display.showScreen(this.screen);
        }
    }
}
