/*
 * Screen listing four privacy settings plus a blocked-contacts row and letting the user change
 * them. Each setting has a saved index read from PrivacyStore and a pending index, where -1 means
 * unchanged, and rows show the pending value when set. Picking a row opens a ChatSelectScreen
 * whose save command stages the choice. Saving writes changed values to the store and, when any
 * synced slot changed, starts SavePrivacySettingsTask to await the server, which then commits or
 * discards the pending values. Leaving with unsaved changes asks whether to save first, using
 * RetrySaveRunnable and ShowScreenRunnable as the alert actions.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStoreException;

public final class PrivacySettingsForm extends ItemListScreen {
    /**
     * Rows 0 to 2 are three-way choices and row 3 is a two-way toggle; every per-row array below
     * uses the same row index.
     */
    private static final String[] titles = new String[] {
            LangResources.getString(550),
            LangResources.getString(169),
            LangResources.getString(442),
            LangResources.getString(747)
    };
    /**
     * Slots read first for each row; storeKeys are the fallback read slots and also the slots
     * written on save, and row 3 uses slot 78 for both.
     */
    private static final int[] queryKeys = new int[] { 57, 58, 59, 78 };
    private static final int[] storeKeys = new int[] { 60, 61, 62, 78 };
    /**
     * Names the server uses for rows 0 to 2 when it reports rejected settings.
     */
    private static final String[] valueNames = new String[] { "last", "profile", "status" };
    private static final String[] optionLabels = new String[] {
            LangResources.getString(551),
            LangResources.getString(552),
            LangResources.getString(553)
    };
    private static final String[] toggleLabels = new String[] {
            LangResources.getString(309),
            LangResources.getString(308)
    };
    /**
     * Text stored for the row 3 toggle, indexed by the chosen option.
     */
    private static final String[] onOffLabels = new String[] { "On", "Off" };
    /**
     * Text stored for rows 0 to 2, indexed by the chosen option.
     */
    private static final String[] choiceValues = new String[] { "all", "contacts", "none" };
    private MenuCommand lastSeenItem = new MenuCommand(
            LangResources.getString(166), MenuCommand.PRIORITY_14, 1);
    private MenuCommand profileItem = new MenuCommand(
            LangResources.getString(89), MenuCommand.PRIORITY_14, 0);
    private MenuCommand blockItem = new MenuCommand(
            LangResources.getString(167), MenuCommand.PRIORITY_12, 0);
    private MenuCommand editItem = new MenuCommand(
            LangResources.getString(182), MenuCommand.PRIORITY_10, 0);
    private MenuCommand cancelItem = new MenuCommand(
            LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
    private MenuCommand saveItem = new MenuCommand(
            LangResources.getString(175), MenuCommand.PRIORITY_10, 0);
    /**
     * Picker currently open and the row it edits; both reset to null and -1 once a choice is
     * saved.
     */
    private ChatSelectScreen editorForm = null;
    private int editIndex = -1;
    private Screen parentScreen;
    /**
     * Index per row last confirmed; pendingValues holds staged edits, -1 meaning none.
     */
    private final int[] savedValues = new int[] { -1, -1, -1, -1 };
    private final int[] pendingValues = new int[] { -1, -1, -1, -1 };

    /**
     * Starts a background settings refresh, then reads the stored values and builds the list.
     */
    public PrivacySettingsForm(Screen parent) {
        super(LangResources.getString(549));
        PrivacySettingsQueryTask query = new PrivacySettingsQueryTask(this,
                "privacy settings pane query settings", 1);
        query.start();
        parentScreen = parent;
        setSelectionListener(editItem);
        for (int i = 0; i < 4; ++i) {
            savedValues[i] = loadSetting(queryKeys[i], storeKeys[i]);
        }
        refreshItems();
    }

    /**
     * Appends rows without clearing, so callers must call deleteAll first, as reloadItems does.
     * For example, row 3 with saved 0 and pending 1 shows toggleLabels[1] and counts as pending.
     */
    private void refreshItems() {
        boolean hasPending = false;
        for (int row = 0; row < 4; ++row) {
            String label = row < optionLabels.length
                    ? optionLabels[effectiveValue(row)]
                    : toggleLabels[effectiveValue(row)];
            addItem(titles[row] + '\n' + label, null);
            if (pendingValues[row] != -1 && pendingValues[row] != savedValues[row]) {
                hasPending = true;
            }
        }
        // The blocked row shows a count from the recent-chats set, or a fixed label when that set
        // is empty.
        int blocked = ChatSessionManager.getInstance().getRecentChats().getSize();
        String blockedLabel = blocked > 0
                ? LangResources.getString(494, blocked)
                : LangResources.getString(554);
        addItem(LangResources.getString(421) + '\n' + blockedLabel, null);
        // With staged changes the menu offers profileItem and blockItem, which saves; otherwise it
        // offers only lastSeenItem.
        if (hasPending) {
            removeItem(lastSeenItem);
            addItem(profileItem);
            addItem(blockItem);
        } else {
            removeItem(profileItem);
            removeItem(blockItem);
            addItem(lastSeenItem);
        }
    }

    private void reloadItems() {
        deleteAll();
        refreshItems();
    }

    /**
     * Rebuilds the list each time the screen is shown, so returning from an editor or detail
     * screen reflects staged values.
     */
    public final void showNotify() {
        super.showNotify();
        reloadItems();
        requestLayout();
    }

    private int effectiveValue(int row) {
        return pendingValues[row] != -1 ? pendingValues[row] : savedValues[row];
    }

    // maps the stored text to an option index: 0 all/On, 1 contacts/Off, 2 none
    private static int loadSetting(int querySlot, int storeSlot) {
        // The query slot wins, and the store slot is read only when the first holds nothing. A
        // store error leaves raw null, which falls back to all; unrecognised text also yields 0,
        // so "Off" gives 1 and any other word gives 0.
        String raw = null;
        try {
            raw = PrivacyStore.getString(querySlot);
            if (raw == null) {
                raw = PrivacyStore.getString(storeSlot);
            }
        } catch (RecordStoreException rse) {
            AppUtils.logEntry(8342309402300699610L,
                    new Object[]{new StringBuffer().append(rse).toString()});
        }
        if (raw == null || raw.equals("unset")) {
            raw = "all";
        }
        int result = 0;
        if (raw.equals("all") || raw.equals("On")) {
            result = 0;
        } else if (raw.equals("contacts") || raw.equals("Off")) {
            result = 1;
        } else if (raw.equals("none")) {
            result = 2;
        }
        return result;
    }

    /**
     * Runs the superclass handler first; its result is returned only for commands this form does
     * not own.
     */
    public final boolean handleCommand(MenuCommand cmd, Widget src) {
        boolean result = super.handleCommand(cmd, src);
        if (cmd != lastSeenItem && cmd != profileItem) {
            if (cmd == editItem) {
                int row = getSelectedIndex();
                // No selection means there is nothing to edit.
                if (row < 0) {
                    return true;
                }
                // Row 4 is the blocked-contacts row, opened on its own detail screen instead of a
                // picker.
                if (row == 4) {
                    PrivacyDetailScreen detail = new PrivacyDetailScreen(this);
                    ChatSessionManager.getInstance().setScreen(detail);
                } else {
                    // Rows 0 to 2 pick among the three options starting at the current value; row
                    // 3 uses the two toggle labels, and rows 0 and 3 pass extra text to the
                    // picker.
                    StringListModel listModel = new StringListModel(
                            optionLabels, effectiveValue(row), saveItem);
                    if (row == 0) {
                        editorForm = new ChatSelectScreen(
                                titles[row], listModel, LangResources.getString(583));
                    } else if (row == 3) {
                        StringListModel toggleModel = new StringListModel(
                                toggleLabels, effectiveValue(row), saveItem);
                        editorForm = new ChatSelectScreen(
                                titles[row], toggleModel, LangResources.getString(748));
                    } else {
                        editorForm = new ChatSelectScreen(titles[row], listModel);
                    }
                    editorForm.addItem(cancelItem);
                    editIndex = row;
                    editorForm.setListener((CommandListener2) this);
                    ChatSessionManager.getInstance().setScreen(editorForm);
                }
            } else if (cmd == cancelItem) {
                ChatSessionManager.getInstance().setScreen(this);
            } else if (cmd == saveItem) {
                if (editorForm == null) {
                    return true;
                }
                ChatSelectScreen picker = editorForm;
                int chosen = picker.listView.getSelectedIndex();
                int targetRow = editIndex;
                // Editor state is cleared before validation, so a stale picker cannot later stage
                // into the wrong row.
                editorForm = null;
                editIndex = -1;
                // A picker with no selection, or an out-of-range row, changes nothing.
                if (chosen < 0 || targetRow < 0 || targetRow >= 4) {
                    return true;
                }
                stageValue(targetRow, chosen);
            } else if (cmd == blockItem) {
                saveSettings(null);
            } else {
                return result;
            }
        } else {
            // Leaving: with staged changes an alert offers saving and then returning to the
            // parent, returning without saving, or staying here.
            ShowScreenRunnable returnToSelf = new ShowScreenRunnable(this, this);
            ShowScreenRunnable returnToParent = new ShowScreenRunnable(this, parentScreen);
            RetrySaveRunnable retry = new RetrySaveRunnable(this, returnToParent);
            boolean hasPending = false;
            for (int i = 0; i < 4; ++i) {
                if (pendingValues[i] != -1 && pendingValues[i] != savedValues[i]) {
                    hasPending = true;
                }
            }
            if (hasPending) {
                Dialogs.showAlertDialog(2, "", LangResources.getString(584), retry,
                        returnToParent, returnToSelf, ContactListMidlet.getInstance()._display,
                        this, true);
            } else {
                ChatSessionManager.getInstance().setScreen(parentScreen);
            }
        }
        return true;
    }

    public final void saveSettings(Runnable onSuccess) {
        // Saving requires login stage 0; otherwise staged edits are thrown away and an error alert
        // is shown.
        if (ChatSessionManager.getInstance().getLoginStage() != 0) {
            discardChanges();
            requestLayout();
            Dialogs.showAlert(LangResources.getString(555), -2, AlertType.ERROR, this);
            return;
        }
        boolean needSync = false;
        boolean wrote = false;
        for (int i = 0; i < 4; ++i) {
            int newValue = pendingValues[i];
            // Only rows whose staged value differs from the saved one and lies in 0..2 are
            // written, so pending -1 is skipped. For example, row 1 staged 2 writes "none" to slot
            // 61 and needs a server sync, while row 3 staged 1 writes "Off" to slot 78 and does
            // not.
            if (savedValues[i] != newValue && newValue >= 0 && newValue < choiceValues.length) {
                try {
                    int slot = storeKeys[i];
                    String encoded = i < choiceValues.length
                            ? choiceValues[newValue]
                            : onOffLabels[newValue];
                    PrivacyStore.setString(slot, encoded);
                    wrote = true;
                    AppUtils.logEntry(-4151640751536292723L,
                            new Object[]{new StringBuffer().append(slot).toString(),
                                    new StringBuffer().append(encoded).toString()});
                    // slot 78 is only stored locally and needs no server sync
                    if (slot != 78) {
                        needSync = true;
                    }
                } catch (RecordStoreException rse) {
                    AppUtils.logEntry(-1424280504583664854L, new Object[]{rse});
                }
            }
        }
        // Purely local changes commit at once and send a type 120 request; if nothing was written,
        // nothing happens and onSuccess is not run.
        if (!needSync) {
            if (wrote) {
                commitChanges();
                ChatSessionManager.getInstance().sendSimple((byte) 120);
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }
        } else {
            // selected is cleared so the task reads only the server's reply; the spinner stays
            // registered as a listener until the task removes it.
            ChatSessionManager.getInstance().selected = null;
            AppUtils.logEntry(6234013994723333909L, new Object[0]);
            ChatSessionManager.getInstance().sendPause();
            Spinner spinner = new Spinner(this, LangResources.getString(355), false);
            addListener(spinner);
            spinner.start();
            SavePrivacySettingsTask task = new SavePrivacySettingsTask(this,
                    "Save privacy settings", 1, spinner, onSuccess);
            task.start();
        }
    }

    /**
     * Staging rebuilds the list and returns from the picker to this screen.
     */
    private void stageValue(int row, int value) {
        pendingValues[row] = value;
        reloadItems();
        repaint();
        ChatSessionManager.getInstance().setScreen(this);
    }

    /**
     * Used only for logging; returns null if the store cannot be read.
     */
    private static String describeSettings() {
        try {
            return new StringBuffer("[last: ").append(PrivacyStore.getString(57))
                    .append(", profile").append(": ")
                    .append(PrivacyStore.getString(58))
                    .append(", status").append(": ")
                    .append(PrivacyStore.getString(59))
                    .append(']').toString();
        } catch (RecordStoreException rse) {
            AppUtils.logEntry(1415988961272766538L,
                    new Object[]{new StringBuffer().append(rse).toString()});
            return null;
        }
    }

    private void discardChanges() {
        for (int i = 0; i < 4; ++i) {
            pendingValues[i] = -1;
        }
        reloadItems();
        repaint();
    }

    /**
     * Moves staged values into savedValues, leaving rows without a staged value as they were.
     */
    private void commitChanges() {
        for (int i = 0; i < 4; ++i) {
            if (pendingValues[i] != -1) {
                savedValues[i] = pendingValues[i];
                pendingValues[i] = -1;
            }
        }
        reloadItems();
        repaint();
    }

    /**
     * These static bridges let SavePrivacySettingsTask reach the form's private members.
     */
    static void discardChangesFor(PrivacySettingsForm form) {
        form.discardChanges();
    }

    static String describeFor(PrivacySettingsForm form) {
        return describeSettings();
    }

    static String[] getValueNames() {
        return valueNames;
    }

    static String[] getTitles() {
        return titles;
    }

    static void commitChangesFor(PrivacySettingsForm form) {
        form.commitChanges();
    }
}
