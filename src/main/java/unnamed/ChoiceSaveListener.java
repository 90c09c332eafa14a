/*
 * Handles the commands of a one-list chooser built by SettingsForm. Save stores the value that
 * matches the highlighted row under a store key, runs the caller's refresher, then returns to the
 * caller's screen; back returns without saving.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStoreException;

final class ChoiceSaveListener implements CommandListener2 {
    private final MenuCommand saveButton;
    private final int key;
    private final int[] values;
    private final ChatSelectScreen chooser;
    private final Runnable runnable;
    private final Screen returnScreen;
    private final MenuCommand backButton;
    private final SettingsForm settings;

    ChoiceSaveListener(SettingsForm settings, MenuCommand saveButton, int key, int[] values, ChatSelectScreen chooser, Runnable runnable, Screen returnScreen, MenuCommand backButton) {
        this.settings = settings;
        this.saveButton = saveButton;
        this.key = key;
        this.values = values;
        this.chooser = chooser;
        this.runnable = runnable;
        this.returnScreen = returnScreen;
        this.backButton = backButton;
    }

    public boolean handleCommand(MenuCommand command, Widget item) {
        if (command == this.saveButton) {
            try {
                AppUtils.logEntry(-5491515886048305971L, new Object[]{this.key + "", this.values[this.chooser.listView.getSelectedIndex()] + ""});
                // The row index selects from values, so the stored number can differ from the
                // index: with the legacy quality table {0, 2, 3}, row 1 stores 2.
                PrivacyStore.set(this.key, this.values[this.chooser.listView.getSelectedIndex()]);
                // The refresher runs before the screen switch, so the returning form already shows
                // the new label.
                this.runnable.run();
                ChatSessionManager.getInstance().setScreen(this.returnScreen);
            } catch (RecordStoreException e) {
                // On a store failure the refresher is skipped and the alert leads back to the
                // caller's screen.
                AppUtils.logEntry(1986729139276538904L, new Object[]{e + ""});
                Dialogs.showAlert(LangResources.getString(174), 0, AlertType.ERROR, this.returnScreen);
            }
        } else if (command == this.backButton) {
            ChatSessionManager.getInstance().setScreen(this.returnScreen);
        } else {
            return false;
        }
        return true;
    }
}
