package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

/**
 * Opens, in the phone's browser, the registration server's page that installs
 * a root certificate (type 1: the one the chat connection needs), then goes
 * back to the screen it was started from.
 */
final class CertInstaller extends Action {
    private final int type;
    private final String reason;
    private final Screen screen;

    CertInstaller(ChatSessionManager app, String name, int type, String reason, Screen screen) {
        super(name);
        this.type = type;
        this.reason = reason;
        this.screen = screen;
    }

    public final void perform() {
        String url = new StringBuffer(AppUtils.decodeXor(AppConstants.encodedValueE))
                .append("cert?type=").append(this.type)
                .append("&platform=").append(ChatSessionManager.access$400())
                .append(this.reason).toString();
        if (SupportScreen.openUrl(url, url, this.screen)) {
            ContactListMidlet.getInstance()._display.showScreen(this.screen);
        }
    }
}
