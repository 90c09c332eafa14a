package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;

/**
 * The update screen: the version in use, and an UpgradePanel that shows the
 * result of the update check started when the screen opens. The check answers
 * through ChatSessionManager.onUpgradeResult, which dismisses the panel. When
 * a newer version is out, its update command opens the app's download page.
 */
public final class UpgradeScreen extends Screen {

    private final Screen parent;
    private final boolean exitOnUpdate;
    private final MenuCommand updateCommand = new MenuCommand(LangResources.getString(139), MenuCommand.PRIORITY_8, 0);
    private final MenuCommand backCommand = new MenuCommand(LangResources.getString(167), MenuCommand.PRIORITY_14, 0);

    /** Shows the result of the update check. */
    public final UpgradePanel upgradePanel;

    /**
     * @param parent the screen to go back to
     * @param exitOnUpdate hide the app once the download page is opened
     */
    public UpgradeScreen(Screen parent, boolean exitOnUpdate) {
        this.parent = parent;
        this.exitOnUpdate = exitOnUpdate;

        Container form = new Container(26L, true);
        addComponent(form);
        form.add(new SectionHeader(LangResources.getString(191)));
        LinkTextItem version = new LinkTextItem(LangResources.getStringWithArg(800,
                ContactListMidlet.getInstance().getMidletVersion()), TextUtils2.plainFont, 0x505350);
        version.setMargins(12, 18, 12, 8);
        if (DeviceInfo2.isRtlLanguage()) {
            version.setAnchor(24);
        }
        form.add(version);

        upgradePanel = new UpgradePanel(this, null, updateCommand, false, true);
        form.add(upgradePanel);
        addItem(backCommand);

        ChatSessionManager.getInstance().startUpdateCheck();
    }

    public final boolean handleCommand(MenuCommand command, Widget source) {
        if (command == updateCommand) {
            openStoreUrl(this, exitOnUpdate);
            return true;
        }
        if (command == backCommand) {
            ChatSessionManager.getInstance().setScreen(parent);
            return true;
        }
        return super.handleCommand(command, source);
    }

    protected final void showNotify() {
        super.showNotify();
        upgradePanel.startLoading();
    }

    protected final void hideNotify() {
        upgradePanel.stopLoading();
        super.hideNotify();
    }

    /**
     * Opens the download page of the app.
     *
     * @param screen where to tell that the browser could not be opened, or null
     * @param exit hide the app afterwards
     */
    public static void openStoreUrl(Screen screen, boolean exit) {
        ContactListMidlet midlet = ContactListMidlet.getInstance();
        try {
            if (midlet.platformRequest(AppPaths.appJadUrl)) {
                exit = true;
            }
        } catch (ConnectionNotFoundException e) {
            if (screen != null) {
                Dialogs.showAlert(LangResources.getString(125), 0, AlertType.ERROR, screen);
            }
            return;
        }
        if (exit) {
            midlet.hide();
        }
    }
}
