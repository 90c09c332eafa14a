/*
 * Shows a four-entry backup list and routes each selection: a two-way option stored under key 1, a
 * quality submenu, a confirmed bulk save-or-remove, and an export screen that is gated on
 * memory-card space. addMainItems builds the labels and recomputes removeAllMode, which picks the
 * bulk entry's label, its prompt and ArchiveAllTask's branch. reloadItems reruns addMainItems
 * after a change.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStoreException;

final class BackupForm extends ItemListScreen implements CommandListener2 {
    private boolean removeAllMode;
    private SettingsForm parent;
    private final MenuCommand backButton;
    private final MenuCommand selectButton;
    private final SettingsForm settings;

    public BackupForm(SettingsForm settings, SettingsForm parent) throws RecordStoreException {
        super(LangResources.getString(743));
        this.settings = settings;
        this.removeAllMode = false;
        this.parent = parent;
        this.selectButton = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 1);
        setSelectionListener(this.selectButton);
        this.backButton = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 1);
        addItem(this.backButton);
        setListener(this);
        addMainItems();
    }

    private void addMainItems() throws RecordStoreException {
        // Loads the stored choice for key 1 into the shared SettingsForm. The value indexes
        // firstLabels, which has two entries, so only 0 or 1 can be shown without an out-of-bounds
        // error. ChoiceSaveListener writes this same key when the option at index 0 is saved.
        settings.setSelectedValue(PrivacyStore.getInt(1));
        addItem(new StringBuffer().append(LangResources.getString(210))
                .append('\n').append(settings.getFirstLabels()[settings.getSelectedValue()]).toString(), null);
        addItem(LangResources.getString(684), null);
        // Recomputed on every rebuild, so a reload after a restore or sync ends switches the entry
        // text, the confirmation prompt and the ArchiveAllTask branch together.
        this.removeAllMode = ChatSessionManager.getInstance().getConnection().isRestoring() ||
                ChatSessionManager.getInstance().getConnection().isSyncing();
        if (this.removeAllMode) {
            addItem(LangResources.getString(654), null);
        } else {
            addItem(LangResources.getString(653), null);
        }
        addItem(LangResources.getString(745), null);
    }

    public void reloadItems() {
        deleteAll();
        try {
            addMainItems();
        } catch (RecordStoreException e) {
            AppUtils.logEntry(-8002360217822791709L, new Object[]{e});
            Dialogs.showAlert(LangResources.getString(199), 0, AlertType.ERROR, this.parent);
        }
    }

    public boolean handleCommand(MenuCommand command, Widget item) {
        // The base class handles the command first; its result is returned only for commands other
        // than back and select.
        boolean result = super.handleCommand(command, item);
        BackupRefresher refresher = new BackupRefresher(this);
        if (command == this.backButton) {
            ChatSessionManager.getInstance().setScreen(this.parent);
        } else if (command != this.selectButton) {
            return result;
        } else {
            // Indexes follow the order in addMainItems: 0 is the option, 1 the quality submenu, 2
            // the bulk action and 3 the export.
            int itemIndex = getSelectedIndex();
            if (itemIndex == 1) {
                try {
                    QualityForm settingsScreen = new QualityForm(settings, this);
                    ChatSessionManager.getInstance().setScreen(settingsScreen);
                } catch (RecordStoreException e) {
                    AppUtils.logEntry(-4040580390229900465L, new Object[]{e});
                    Dialogs.showAlert(LangResources.getString(199), 0, AlertType.ERROR, this);
                }
            } else if (itemIndex == 0) {
                // Key 1 matches the getInt(1) read in addMainItems, and the refresher reloads this
                // form after the chooser saves, so the entry's second line shows the new label.
                settings.startOption(LangResources.getString(210), settings.getFirstLabels(), SettingsForm.getDefaultValuesC(), settings.getSelectedValue(), 1, this, refresher);
            } else if (itemIndex == 3) {
                if (MediaInfo.hasMemoryCard()) {
                    FileConnection fcon = null;

                    try {
                        // The memory-card root comes from the JSR-75 system property; the info
                        // dialog below shows it with the free byte count before the size test.
                        String home = System.getProperty("fileconn.dir.memorycard");
                        fcon = AppUtils.openFileConnection(home, 1);
                        long available = fcon.availableSize();
                        Dialogs.showInfo(new StringBuffer("Testing ").append(home).append(" ").append(available).toString(), this);
                        // exporting needs somewhat more than 8 MB free on the card
                        if (available > 8192000L) {
                            ChatExportScreen exportForm = new ChatExportScreen(this);
                            ChatSessionManager.getInstance().setScreen(exportForm);
                        } else {
                            Dialogs.showInfo(LangResources.getString(733), this);
                        }
                        // Returning from inside try still runs the finally block, so the
                        // connection is closed on the success path as well as after an
                        // IOException.
                        return true;
                    } catch (IOException e2) {
                        // An IOException is only logged; control then falls through to the final
                        // return true with no dialog shown.
                        AppUtils.logEntry(-783464878236088226L, new Object[0]);
                    } finally {
                        AppUtils.closeConnection(fcon);
                    }
                } else {
                    Dialogs.showInfo(LangResources.getString(732), this);
                }
            } else if (itemIndex == 2) {
                // The task is handed to the confirmation dialog rather than run here; the prompt
                // text follows the same removeAllMode flag that ArchiveAllTask reads.
                ArchiveAllTask archiveAll = new ArchiveAllTask(this, "archive all");
                Dialogs.showConfirm(this.removeAllMode ? LangResources
                        .getString(656) : LangResources
                        .getString(655), archiveAll, this, false);
            }
        }
        return true;
    }

    boolean isRemoveAllMode() {
        return this.removeAllMode;
    }
}
