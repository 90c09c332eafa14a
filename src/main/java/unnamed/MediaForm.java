/*
 * Shows a three-entry profile list under settings. The first entry opens a ResultCommand screen,
 * the second shows the license key and opens NameEditForm, and the third shows the last message
 * and opens StatusScreen. Items are rebuilt on every showNotify, so values changed on a child
 * screen appear when it returns here.
 */
package unnamed;

final class MediaForm extends ItemListScreen implements CommandListener2 {
    private SettingsForm parent;
    private final MenuCommand backButton;
    private final MenuCommand selectButton;
    private final SettingsForm settings;

    public MediaForm(SettingsForm settings, SettingsForm parent) {
        super(LangResources.getString(168));
        this.settings = settings;
        this.backButton = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 1);
        this.selectButton = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 1);
        this.parent = parent;
        setSelectionListener(this.selectButton);
        addItem(this.backButton);
        setListener(this);
        addMainItems();
    }

    private void addMainItems() {
        addItem(LangResources.getString(169), null);
        addItem(new StringBuffer().append(LangResources.getString(170))
                .append('\n').append(LicenseStore.getLicenseKey()).toString(), null);
        addItem(new StringBuffer().append(LangResources.getString(442))
                .append('\n').append(LicenseStore.getLastMessage()).toString(), null);
    }

    private void reloadItems() {
        deleteAll();
        addMainItems();
    }

    /**
     * super.showNotify runs first, then deleteAll and addMainItems reread LicenseStore; no
     * refresher is needed because showing this screen again triggers the rebuild.
     */
    public void showNotify() {
        super.showNotify();
        reloadItems();
    }

    public boolean handleCommand(MenuCommand command, Widget item) {
        // Back and select are handled here; any other command returns the base class result.
        boolean result = super.handleCommand(command, item);
        if (command == this.backButton) {
            ChatSessionManager.getInstance().setScreen(this.parent);
        } else if (command != this.selectButton) {
            return result;
        } else {
            // Indexes follow addMainItems; any other index falls through and still returns true.
            switch (getSelectedIndex()) {
                case 0:
                    ResultCommand tutorialForm = new ResultCommand(this, 2);
                    ChatSessionManager.getInstance().setScreen(tutorialForm);
                    break;
                case 1:
                    NameEditForm licenseForm = new NameEditForm(this);
                    ChatSessionManager.getInstance().setScreen(licenseForm);
                    break;
                case 2:
                    StatusScreen statusForm = new StatusScreen(this);
                    ChatSessionManager.getInstance().setScreen(statusForm);
                    break;
            }
        }
        return true;
    }
}
