package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;

/**
 * A screen that asks for a phone number: a title, a line of text and the
 * number form (country code, with or without the country chooser, and the
 * number). "Next" checks the number against the country table and hands the
 * country code and the number to {@link #submitNumber}; while the answer is
 * awaited a busy dialog is shown, whose cancel calls {@link #onRequestCancelled}.
 */
public abstract class InfoScreen extends Screen implements UpdateListener {
    private static final int textColor = 4605767;

    private final MenuCommand nextCommand = new MenuCommand(LangResources.getString(149), MenuCommand.PRIORITY_8, 0);
    protected final Container headerContainer;
    protected final Container bodyContainer;
    protected final CodecSettingsForm form;

    protected InfoScreen(boolean showChooser, String title, String text, Font font) {
        Container mainContainer = new Container(8L, true);

        SectionHeader header = new SectionHeader(title);
        mainContainer.add(header);

        this.headerContainer = new Container(0L, false);
        this.headerContainer.setMargins2(10, 9, 0, 16);
        LinkTextItem textItem = new LinkTextItem(text, font, textColor);
        this.headerContainer.add(textItem);
        mainContainer.add(this.headerContainer);

        this.bodyContainer = new Container(30L, true); // scrolls: the number form comes below the screen's text
        this.bodyContainer.setMargins2(0, 9, 0, 16);
        this.form = new CodecSettingsForm(this, this, showChooser);
        this.form.restoreSelection();
        this.bodyContainer.add(this.form);
        mainContainer.add(this.bodyContainer);

        addComponent(mainContainer);
        addItem(this.nextCommand);
    }

    /**
     * Sends the number on.
     * @return true if an answer is now awaited
     */
    protected abstract boolean submitNumber(int countryCode, String number);

    /** Whether an answer to the last number sent is still awaited. */
    protected abstract boolean isRequestPending();

    /** The user gave up waiting for the answer. */
    protected abstract void onRequestCancelled();

    public void updateLayout() {
        requestLayout();
    }

    /** Shows a message about the number over this screen. */
    public final void showError(String message) {
        Dialogs.showAlert(message, -2, AlertType.ERROR, this);
    }

    public boolean handleCommand(MenuCommand command, Widget source) {
        boolean handled = super.handleCommand(command, source);
        if (command == this.nextCommand) {
            submit();
            return true;
        }
        return handled;
    }

    private void submit() {
        if (isRequestPending()) {
            return;
        }
        Country country;
        String number;
        try {
            country = this.form.getSpec();
        } catch (NumberFormatException e) {
            showError(LangResources.getString(97));
            return;
        } catch (IOException e) {
            AppUtils.logEntry(0L, new Object[] { "country table", e });
            showError(LangResources.getString(199));
            return;
        }
        int message = numberMessage(country, this.form.getInputText());
        if (message != -1) {
            showError(LangResources.getString(message));
            return;
        }
        try {
            number = this.form.getFormattedInput();
        } catch (NumberFormatException e) {
            showError(LangResources.getString(97));
            return;
        } catch (IOException e) {
            AppUtils.logEntry(0L, new Object[] { "country table", e });
            showError(LangResources.getString(199));
            return;
        }
        // the busy dialog first: the answer may come before this returns
        Dialogs.showBusy(LangResources.getString(90), new RequestCancelAction(this), this);
        if (!submitNumber(country.dialCode, number)) {
            ChatSessionManager.getInstance().setScreen(this);
        }
    }

    /**
     * The message (its id) that refuses the number typed for the country, or -1 if it may be
     * sent: nothing but the trunk prefix, or more or fewer digits than the country's numbers have.
     */
    static int numberMessage(Country country, String typed) {
        String raw = country.stripTrunkPrefix(typed);
        if (raw.length() == 0) {
            return 486;
        }
        if (!country.hasValidLength(raw)) {
            return raw.length() > country.expectedLength(raw) ? 102 : 103;
        }
        return -1;
    }

    static void cancelRequest(InfoScreen screen) {
        screen.onRequestCancelled();
        ChatSessionManager.getInstance().setScreen(screen);
    }
}
