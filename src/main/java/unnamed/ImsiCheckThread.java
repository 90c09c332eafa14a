package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * After the login: notes whether the SIM is still the one the app was
 * registered with, and warns when the phone memory is nearly full.
 */
final class ImsiCheckThread extends SafeThread {
    private final ChatSessionManager owner;

    ImsiCheckThread(ChatSessionManager owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final void execute() {
        if (LicenseStore.hasTokenChanged()) {
            AppUtils.logEntry(-3158907327474851237L, new Object[0]);
        }
        if (FileCache.isLowOnSpace()) {
            AppUtils.logEntry(4380233521079651842L, new Object[0]);
            Dialogs.showAlert(LangResources.getString(98), 0, AlertType.WARNING, this.owner.getCurrentScreen());
        }
    }
}
