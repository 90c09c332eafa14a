/*
 * Runs the notifications enabler check and reports its progress and outcome through
 * ChatSessionManager. checkNotifications sends code 4 before the installer starts, and
 * installResult, the listener callback, later maps the installer's result to one of three codes.
 * Any throwable raised while starting the check is logged and swallowed, so the caller sees no
 * error.
 */
package unnamed;

import com.nokia.notifications.installer.InstallListener;
import com.nokia.notifications.installer.InstallerFactory;
import com.nokia.notifications.installer.NotificationsEnablerInstaller;
import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.Displayable;

/**
 * Reports the outcome of the Nokia Notifications enabler installation
 * as a one-byte payload of kind 91.
 */
public final class NotificationInstallListener implements InstallListener {

    /**
     * Creates a new listener on each call and hands the parent displayable and the midlet instance
     * to the installer.
     */
    public static void checkNotifications(Displayable parent) {
        NotificationInstallListener listener = new NotificationInstallListener();
        NotificationsEnablerInstaller installer = InstallerFactory.getInstaller();
        ContactListMidlet midlet = ContactListMidlet.getInstance();

        AppUtils.logEntry(2697291161319502985L, new Object[] {
                new StringBuffer().append(parent).toString(),
                new StringBuffer().append(midlet).toString()});

        try {
            // Code 4 goes out before the check begins; if sendBytes itself throws, the installer
            // is never started.
            byte[] payload = new byte[] { 4 };
            ChatSessionManager.getInstance().sendBytes(payload, (byte) 91);
            installer.checkAndUpdateNapiEnabler(listener, parent, midlet);
        } catch (Throwable t) {
            AppUtils.logEntry(-5329856713855190788L, new Object[] {
                    new StringBuffer().append(t.toString()).toString()});
        }
    }

    public final void installResult(int result) {
        AppUtils.logEntry(-1786579896624149786L, new Object[] {
                new StringBuffer().append(result).toString()});

        ChatSessionManager cs = ChatSessionManager.getInstance();
        byte[] payload = new byte[1];

        // Mapping: results 1 and 2 send 3, result 4 sends 1, and 3, 5 to 8 and any other value
        // send 2; every case except 1 and 2 also writes its own log entry.
        switch (result) {
            case 1:
            case 2:
                payload[0] = 3;
                break;
            case 3:
                AppUtils.logEntry(3921695349179927050L, new Object[0]);
                payload[0] = 2;
                break;
            case 4:
                AppUtils.logEntry(965714679720611018L, new Object[0]);
                payload[0] = 1;
                break;
            case 5:
                AppUtils.logEntry(8797953343927419522L, new Object[0]);
                payload[0] = 2;
                break;
            case 6:
                AppUtils.logEntry(5298896120629827468L, new Object[0]);
                payload[0] = 2;
                break;
            case 7:
                AppUtils.logEntry(-7780657625849790125L, new Object[0]);
                payload[0] = 2;
                break;
            case 8:
                AppUtils.logEntry(-3045588756338979767L, new Object[0]);
                payload[0] = 2;
                break;
            default:
                AppUtils.logEntry(-7431407621068421268L, new Object[] {
                        new StringBuffer().append(result).toString()});
                payload[0] = 2;
                break;
        }

        // Exactly one byte goes out per result, after the switch has set it.
        cs.sendBytes(payload, (byte) 91);
    }
}
