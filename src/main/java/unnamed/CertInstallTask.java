package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

/**
 * Opens the page that installs the server's certificate in the phone's
 * browser, then goes back to the screen it was started from.
 */
final class CertInstallTask extends Action {
    private final Screen screen;
    private final String url;

    CertInstallTask(ChatSessionManager app, String name, Screen screen, String url) {
        super(name);
        this.screen = screen;
        this.url = url;
    }

    public final void perform() {
        if (SupportScreen.openUrl(this.url, this.url, this.screen)) {
            ContactListMidlet.getInstance()._display.showScreen(this.screen);
        }
    }
}
