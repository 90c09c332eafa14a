package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStoreException;

/**
 * The update banner of the main screen and of the update screen. It tells
 * that a newer version of the app is out (PrivacyStore string 79, found by the
 * UpgradeChecker), or, when shown for repeated login errors, that updating may
 * help, and puts its update command (and the FAQ command) on the screen. On
 * the update screen it first shows that the check runs, with moving dots while
 * the screen is shown; dismiss() ends that and shows what the check found.
 */
public final class UpgradePanel extends Container {

    private static final int TEXT_COLOR = 0x505350;

    private final Screen owner;
    /** Text shown instead of the one the panel makes, or null. */
    private final String message;
    private final MenuCommand updateCommand;
    /** Shown because of repeated login errors. */
    private final boolean forErrors;
    private boolean checking;
    private MenuCommand faqCommand;
    private final LinkTextItem label;
    private SafeTimer timer;
    private int dots;

    /**
     * @param owner the screen showing the panel, which gets its commands
     * @param message the text to show, or null for the panel's own
     * @param updateCommand the command that gets the new version
     * @param forErrors shown for repeated login errors
     * @param checking the update check is still running
     */
    public UpgradePanel(Screen owner, String message, MenuCommand updateCommand, boolean forErrors, boolean checking) {
        super(0L, true); // a banner as high as its text: the screen's other parts keep their room
        this.owner = owner;
        this.message = message;
        this.updateCommand = updateCommand;
        this.forErrors = forErrors;
        this.checking = checking;
        setMargins(12, 8, 12, 8);
        label = new LinkTextItem(checking ? LangResources.getString(803) : "", TextUtils2.plainFont, TEXT_COLOR);
        add(label);
    }

    /** Sets the command that opens the help articles. */
    public final void setFaqCmd(MenuCommand command) {
        faqCommand = command;
    }

    /**
     * Shows the outcome: the new version and the commands to get it, or, if
     * there is none, the version in use.
     */
    public final void buildResultView() {
        String latest = null;
        try {
            if (LicenseStore.isFlag30()) {
                latest = PrivacyStore.getString(79);
            }
        } catch (RecordStoreException e) {
            // no version stored: nothing to offer
        }
        String current = ContactListMidlet.getInstance().getMidletVersion();
        boolean offer = forErrors || (latest != null && AppUtils.compareVersions(current, latest) < 0);

        String text;
        if (message != null) {
            text = message;
        } else if (latest != null && offer) {
            text = LangResources.getStringWithArg(801, latest);
        } else if (forErrors) {
            text = LangResources.getString(98);
        } else {
            text = LangResources.getString(802);
        }
        label.setText(text);

        if (offer) {
            owner.addItem(updateCommand);
            if (faqCommand != null) {
                owner.addItem(faqCommand);
            }
        } else {
            owner.removeItem(updateCommand);
        }
        owner.requestLayout();
    }

    /** The update check is over: shows what it found. */
    public final void dismiss() {
        checking = false;
        stopLoading();
        buildResultView();
    }

    /** While the check runs, moves the dots of the text. */
    public final synchronized void startLoading() {
        if (!checking || timer != null) {
            return;
        }
        timer = new SafeTimer("upgrade panel", 1);
        timer.schedule(new SafeTimerTask("upgrade panel dots", 1) {
            protected void execute() {
                step();
            }
        }, 500L, 500L);
    }

    public final synchronized void stopLoading() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private synchronized void step() {
        if (!checking) {
            return;
        }
        dots = (dots + 1) % 4;
        StringBuffer text = new StringBuffer(LangResources.getString(803));
        for (int i = 0; i < dots; i++) {
            text.append('.');
        }
        label.setText(text.toString());
        repaint();
    }

    /** Gets the new version. */
    public final void startResDownload() {
        UpgradeScreen.openStoreUrl(owner, false);
    }

    /** Opens the help articles in the browser. */
    public static void openFaq() {
        String language = DeviceInfo2.getLanguage();
        String country = DeviceInfo2.getLocale();
        StringBuffer url = new StringBuffer("https://www.messenger.example/faq/s40/");
        if (language != null) {
            url.append("?lg=").append(language);
            if (country != null) {
                url.append("&lc=").append(country);
            }
        }
        try {
            ContactListMidlet.getInstance().platformRequest(url.toString());
        } catch (Exception e) {
            Dialogs.showAlert(LangResources.getString(125), 0, AlertType.INFO,
                    ChatSessionManager.getInstance().getCurrentScreen());
        }
    }
}
