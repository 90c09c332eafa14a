/*
 * Shows three entries under settings. The first two open PrivacySettingsScreen with the chosen
 * index, and the third shows and edits a two-way option stored under key 31 through SettingsForm's
 * chooser. StorageRefresher calls reloadItems after a save so the third entry's label follows the
 * new value.
 */
package unnamed;

final class StorageForm extends ItemListScreen implements CommandListener2 {
    private int storageIndex;
    private SettingsForm parent;
    private final MenuCommand backButton;
    private final MenuCommand selectButton;
    private final SettingsForm settings;

    public StorageForm(SettingsForm settings, SettingsForm parent) {
        super(LangResources.getString(304));
        this.settings = settings;
        this.parent = parent;
        this.selectButton = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 1);
        setSelectionListener(this.selectButton);
        this.backButton = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 1);
        addItem(this.backButton);
        setListener(this);
        addMainItems();
    }

    private void addMainItems() {
        // The flag picks the label index, 1 when set and 0 otherwise; with values {0, 1} the row
        // index equals the stored value.
        this.storageIndex = LicenseStore.isFlag31() ? 1 : 0;
        addItem(LangResources.getString(314), null);
        addItem(LangResources.getString(266), null);
        addItem(new StringBuffer().append(LangResources.getString(368))
                .append('\n').append(settings.getStorageLabels()[this.storageIndex]).toString(), null);
    }

    public void reloadItems() {
        deleteAll();
        addMainItems();
    }

    public boolean handleCommand(MenuCommand command, Widget item) {
        boolean result = super.handleCommand(command, item);
        if (command == this.backButton) {
            ChatSessionManager.getInstance().setScreen(this.parent);
        } else if (command != this.selectButton) {
            return result;
        } else {
            int selectedIndex = getSelectedIndex();
            switch (selectedIndex) {
                case 0:
                // Indexes 0 and 1 share one screen, which receives the index to tell them apart.
                case 1:
                    PrivacySettingsScreen settingsScreen = new PrivacySettingsScreen(selectedIndex, this);
                    ChatSessionManager.getInstance().setScreen(settingsScreen);
                    break;
                case 2:
                    StorageRefresher refresher = new StorageRefresher(this);
                    // Passes the current index as the preselected row, along with key 31, which
                    // the chooser writes.
                    settings.startOption(LangResources.getString(368), settings.getStorageLabels(), SettingsForm.getDefaultValuesE(), this.storageIndex, 31, this, refresher);
                    break;
            }
        }
        return true;
    }
}
