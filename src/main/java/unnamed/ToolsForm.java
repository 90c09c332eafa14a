/*
 * Account tools list under settings with five entries, each opening its own screen that returns
 * here. It keeps the latest UsageStats, which the UsageListener callback replaces, and hands the
 * current instance to StatsForm when that entry is chosen. Each time the form is shown it logs and
 * sends a one-byte message through the session manager.
 */
package unnamed;

final class ToolsForm extends ItemListScreen implements UsageListener, CommandListener2 {
    private UsageStats usageStats;
    private SettingsForm parent;
    private final MenuCommand backButton;
    private final MenuCommand selectButton;
    private final SettingsForm settings;

    public ToolsForm(SettingsForm settings, SettingsForm parent) {
        super(LangResources.getString(585));
        this.settings = settings;
        // Starting value until onStatsChanged supplies a newer instance.
        this.usageStats = new UsageStats(true);
        this.backButton = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 1);
        this.selectButton = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 1);
        this.parent = parent;
        setSelectionListener(this.selectButton);
        addItem(this.backButton);
        setListener(this);
        addMainItems();
    }

    private void addMainItems() {
        addItem(LangResources.getString(549), null);
        addItem(LangResources.getString(760), null);
        addItem(LangResources.getString(382), null);
        addItem(LangResources.getString(405), null);
        addItem(LangResources.getString(478), null);
    }

    public void showNotify() {
        // The logging and the send run before super.showNotify, on every show and not only the
        // first.
        AppUtils.logEntry(7577999454433631354L, new Object[0]);
        ChatSessionManager.getInstance().sendSimple((byte) 30);
        super.showNotify();
    }

    public boolean handleCommand(MenuCommand command, Widget item) {
        boolean result = super.handleCommand(command, item);
        ActivityTracker t = ActivityTracker.getInstance();
        // After the base class, every command touches the activity tracker, including ones this
        // form ignores.
        t.touch();
        if (command == this.backButton) {
            ChatSessionManager.getInstance().setScreen(this.parent);
        } else if (command != this.selectButton) {
            return result;
        } else {
            // Indexes follow addMainItems; any other index falls through and returns true.
            switch (getSelectedIndex()) {
                case 0:
                    PrivacySettingsForm privacySettingsForm = new PrivacySettingsForm(this);
                    ChatSessionManager.getInstance().setScreen(privacySettingsForm);
                    break;
                case 1:
                    openSecurityInfo();
                    break;
                case 2:
                    // StatsForm gets the instance held now; reassigning the field later does not
                    // change the reference StatsForm received.
                    StatsForm statsForm = new StatsForm(this, this.usageStats);
                    ChatSessionManager.getInstance().setScreen(statsForm);
                    break;
                case 3:
                    ChangePhoneMenu changePhoneForm = new ChangePhoneMenu(this);
                    ChatSessionManager.getInstance().setScreen(changePhoneForm);
                    break;
                case 4:
                    PhoneEntryScreen registrationScreen = new PhoneEntryScreen(this);
                    ChatSessionManager.getInstance().setScreen(registrationScreen);
                    break;
            }
        }
        return true;
    }

    public void onStatsChanged(UsageStats stats) {
        // The stats are replaced wholesale and the new rxBytesB value is logged.
        this.usageStats = stats;
        AppUtils.logEntry(-4449569938411346111L, new Object[]{this.usageStats.rxBytesB + ""});
    }

    private void openSecurityInfo() {
        SecurityInfoForm securityForm = new SecurityInfoForm(this);
        ChatSessionManager.getInstance().setScreen(securityForm);
    }
}
