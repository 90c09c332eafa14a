/*
 * Lists three quality settings, each shown with its label from SettingsForm's quality table and
 * edited through a chooser under keys 70, 71 and 72. addMainItems reads the stored values, turns
 * them into label indexes and keeps them in the valueIndex fields. handleCommand passes those
 * indexes to the chooser as the preselected row, and QualityRefresher reruns addMainItems after a
 * save.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStoreException;

final class QualityForm extends ItemListScreen implements CommandListener2 {
    /**
     * Label indexes, not raw stored values; the two differ on legacy phones.
     */
    private int valueIndex1;
    private int valueIndex2;
    private int valueIndex0;
    private BackupForm parent;
    private final MenuCommand backButton;
    private final MenuCommand selectButton;
    private final SettingsForm settings;

    public QualityForm(SettingsForm settings, BackupForm parent) throws RecordStoreException {
        super(LangResources.getString(684), LangResources.getString(681));
        this.settings = settings;
        this.parent = parent;
        this.selectButton = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 1);
        setSelectionListener(this.selectButton);
        this.backButton = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 1);
        addItem(this.backButton);
        setListener(this);
        addMainItems();
    }

    private void addMainItems() throws RecordStoreException {
        // The first value comes from LicenseStore and the other two from PrivacyStore keys 71 and
        // 72; saving the first entry writes key 70.
        this.valueIndex0 = LicenseStore.getLoginMode();
        this.valueIndex1 = PrivacyStore.getInt(71);
        this.valueIndex2 = PrivacyStore.getInt(72);
        // Legacy phones use stored values {0, 2, 3} against three labels, so values above 1 shift
        // down by one: stored 2 becomes index 1 and stored 3 becomes index 2.
        if (!PlatformDetector.isNotLegacyFeaturePhone()) {
            if (this.valueIndex0 > 1) {
                this.valueIndex0--;
            }
            if (this.valueIndex1 > 1) {
                this.valueIndex1--;
            }
            if (this.valueIndex2 > 1) {
                this.valueIndex2--;
            }
        }
        // Each index must fall within the quality table, which has three entries on legacy phones
        // and four otherwise.
        addItem(new StringBuffer().append(LangResources.getString(624)).append('\n').append(settings.getQualityLabels()[this.valueIndex0]).toString(), null);
        addItem(new StringBuffer().append(LangResources.getString(31)).append('\n').append(settings.getQualityLabels()[this.valueIndex1]).toString(), null);
        addItem(new StringBuffer().append(LangResources.getString(625)).append('\n').append(settings.getQualityLabels()[this.valueIndex2]).toString(), null);
    }

    public void reloadItems() {
        deleteAll();
        try {
            addMainItems();
        } catch (RecordStoreException e) {
            AppUtils.logEntry(9167325134803973326L, new Object[]{e});
            Dialogs.showAlert(LangResources.getString(199), 0, AlertType.ERROR, this.parent);
        }
    }

    public boolean handleCommand(MenuCommand command, Widget item) {
        // The base result is returned only for commands other than back and select.
        boolean result = super.handleCommand(command, item);
        QualityRefresher refresher = new QualityRefresher(this);
        if (command == this.backButton) {
            ChatSessionManager.getInstance().setScreen(this.parent);
        } else if (command != this.selectButton) {
            return result;
        } else {
            int itemIndex = getSelectedIndex();
            // Each entry passes its own key and current index with the same value table, so the
            // chooser's row maps back through getDefaultValuesF.
            if (itemIndex == 0) {
                settings.startOption(LangResources.getString(624), settings.getQualityLabels(), SettingsForm.getDefaultValuesF(), this.valueIndex0, 70, this, refresher);
            } else if (itemIndex == 1) {
                settings.startOption(LangResources.getString(31), settings.getQualityLabels(), SettingsForm.getDefaultValuesF(), this.valueIndex1, 71, this, refresher);
            } else if (itemIndex == 2) {
                settings.startOption(LangResources.getString(625), settings.getQualityLabels(), SettingsForm.getDefaultValuesF(), this.valueIndex2, 72, this, refresher);
            }
        }
        return true;
    }
}
