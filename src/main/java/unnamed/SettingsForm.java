/*
 * Top settings list with five entries, each opening a child screen that receives this form both as
 * its shared settings source and as its return screen. Besides navigation, it holds the label
 * tables and value tables the child forms display. Through startOption it builds the one-list
 * choosers those forms use to store an option. Construction sends a one-byte message through the
 * session manager.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStoreException;

public final class SettingsForm extends ItemListScreen implements CommandListener2 {
    private final String[] firstLabels;
    private final MenuCommand selectButton;
    /**
     * Set by BackupForm from store key 1 and read back when it builds its labels.
     */
    private int selectedValue;
    private final MenuCommand backButton;
    private Screen parentDisplay;
    private DisplayManager display;
    private final MenuCommand itemButton;
    private final MenuCommand secondButton;
    private final String[] secondLabels;
    private static final int[] defaultValuesC;
    private final String[] storageLabels;
    private static final int[] defaultValuesD;
    private final String[] qualityLabels;
    private static final int[] defaultValuesE;
    private static final int[] defaultValuesF;

    static {
        // the first three value tables share one array
        defaultValuesC = defaultValuesD = defaultValuesE = new int[]{0, 1};
        // Value tables map a chooser row to the stored number; on legacy phones value 1 is skipped
        // to match the three quality labels, so row 1 stores 2.
        defaultValuesF = PlatformDetector.isNotLegacyFeaturePhone() ? new int[]{0, 1, 2, 3} : new int[]{0, 2, 3};
    }

    public SettingsForm(Screen parentDisplay, DisplayManager display) throws RecordStoreException {
        super(LangResources.getString(366));
        this.firstLabels = new String[]{LangResources.getString(234), LangResources.getString(241)};
        this.secondLabels = new String[]{LangResources.getString(493), LangResources.getString(492)};
        this.storageLabels = new String[]{LangResources.getString(233), LangResources.getString(241)};
        // Quality labels line up row for row with defaultValuesF: four entries on current
        // platforms and three on legacy ones.
        this.qualityLabels = PlatformDetector.isNotLegacyFeaturePhone() ? new String[]{LangResources.getString(299), LangResources.getString(662), LangResources.getString(709), LangResources.getString(710)} : new String[]{LangResources.getString(299), LangResources.getString(660), LangResources.getString(711)};
        this.parentDisplay = parentDisplay;
        this.display = display;
        // On legacy phones the first option label is replaced with the same string as
        // storageLabels[0].
        if (!PlatformDetector.isNotLegacyFeaturePhone()) {
            this.firstLabels[0] = LangResources.getString(233);
        }
        this.selectButton = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 1);
        setSelectionListener(this.selectButton);
        this.backButton = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 1);
        addItem(this.backButton);
        this.itemButton = new MenuCommand(LangResources.getString(81), MenuCommand.PRIORITY_8, 1);
        this.secondButton = new MenuCommand(LangResources.getString(89), MenuCommand.PRIORITY_14, 1);
        addMainItems();
        setListener(this);
        ChatSessionManager.getInstance().sendSimple((byte) 48);
    }

    /**
     * The order here fixes the indexes handleCommand switches on: 0 upgrade, 1 media, 2 tools, 3
     * backup, 4 storage.
     */
    private void addMainItems() throws RecordStoreException {
        addItem(LangResources.getString(191), ImageAssets.aboutIcon);
        addItem(LangResources.getString(168), ImageAssets.profileIcon);
        addItem(LangResources.getString(585), ImageAssets.accountIcon);
        addItem(LangResources.getString(743), ImageAssets.chatSettingsIcon);
        addItem(LangResources.getString(304), ImageAssets.notificationsIcon);
    }

    public void reloadItems() {
        deleteAll();
        try {
            addMainItems();
        } catch (RecordStoreException e) {
            AppUtils.logEntry(-8002360217822791709L, new Object[]{e + ""});
            Dialogs.showAlert(LangResources.getString(199), 0, AlertType.ERROR, this.parentDisplay);
        }
    }

    /**
     * Builds a chooser with its list preselected at currentValue, which is a list index rather
     * than a stored value. It also gets fresh save and back commands that ChoiceSaveListener
     * matches by identity. On save the listener stores values[row] under key, runs refresher and
     * returns to nextScreen.
     */
    private void addOptionItem(String title, String[] strings, int[] values, int currentValue, int key, Screen nextScreen, Runnable refresher) {
        MenuCommand itmButton = new MenuCommand(LangResources.getString(81), MenuCommand.PRIORITY_8, 1);
        ChatSelectScreen chatSel = new ChatSelectScreen(title, new StringListModel(strings, currentValue, itmButton));
        MenuCommand secButton = new MenuCommand(LangResources.getString(89), MenuCommand.PRIORITY_14, 1);
        chatSel.addItem(secButton);
        chatSel.setListener(new ChoiceSaveListener(this, itmButton, key, values, chatSel, refresher, nextScreen, secButton));
        ChatSessionManager.getInstance().setScreen(chatSel);
    }

    public boolean handleCommand(MenuCommand command, Widget item) {
        boolean result = super.handleCommand(command, item);
        // After the base class, every command touches the activity tracker before dispatch.
        ActivityTracker t = ActivityTracker.getInstance();
        t.touch();
        if (command == this.selectButton) {
            switch (getSelectedIndex()) {
                case 0:
                    UpgradeScreen screen = new UpgradeScreen(this, false);
                    ChatSessionManager.getInstance().setScreen(screen);
                    break;
                case 1:
                    MediaForm mediaForm = new MediaForm(this, this);
                    ChatSessionManager.getInstance().setScreen(mediaForm);
                    break;
                case 2:
                    ToolsForm toolsForm = new ToolsForm(this, this);
                    ChatSessionManager.getInstance().setScreen(toolsForm);
                    break;
                case 3:
                    try {
                        BackupForm privacySettingsForm = new BackupForm(this, this);
                        ChatSessionManager.getInstance().setScreen(privacySettingsForm);
                        break;
                    } catch (RecordStoreException e) {
                        AppUtils.logEntry(-8002360217822791709L, new Object[]{e});
                        Dialogs.showAlert(LangResources.getString(199), 0, AlertType.ERROR, this);
                        break;
                    }
                case 4:
                    StorageForm storageForm = new StorageForm(this, this);
                    ChatSessionManager.getInstance().setScreen(storageForm);
                    break;
            }
        } else if (command == this.backButton) {
            ChatSessionManager.getInstance().setScreen(this.parentDisplay);
        } else {
            // Commands other than select and back return the base class result.
            return result;
        }
        return true;
    }

    String[] getStorageLabels() {
        return this.storageLabels;
    }

    static int[] getDefaultValuesE() {
        return defaultValuesE;
    }

    /**
     * Entry point the child forms use to open a chooser; it only forwards to addOptionItem.
     */
    void startOption(String title, String[] strings, int[] values, int currentValue, int key, Screen nextScreen, Runnable refresher) {
        addOptionItem(title, strings, values, currentValue, key, nextScreen, refresher);
    }

    void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
    }

    String[] getFirstLabels() {
        return this.firstLabels;
    }

    int getSelectedValue() {
        return this.selectedValue;
    }

    static int[] getDefaultValuesC() {
        return defaultValuesC;
    }

    String[] getQualityLabels() {
        return this.qualityLabels;
    }

    static int[] getDefaultValuesF() {
        return defaultValuesF;
    }
}
