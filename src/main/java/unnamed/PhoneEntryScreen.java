/*
 * Collects a phone number for account deletion and passes it to VerificationScreen. The screen has
 * a header, explanatory texts and one text field. Next builds the verification screen from the
 * trimmed input. Cancel returns to the screen that opened this one, and that same screen is handed
 * on so later screens can return there too.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class PhoneEntryScreen extends Screen {
  private final MenuCommand nextButton = new MenuCommand(LangResources.getString(149), MenuCommand.PRIORITY_8, 0);
  private final MenuCommand cancelButton = new MenuCommand(LangResources.getString(89), MenuCommand.PRIORITY_14, 0);
  private static Font labelFont = TextUtils2.plainFont;
  private final TextInputField2 phoneInput;
  private Screen previousScreen;

  public PhoneEntryScreen(Screen parentScreen) {
    this.previousScreen = parentScreen;
    Container mainContainer;
    if (Widget.hasOneKeyBack) {
      mainContainer = new Container(30L, true);
    } else {
      mainContainer = new Container(8L, true);
    }
    mainContainer.setMargins2(0, 9, 0, 16);

    SectionHeader header = new SectionHeader(LangResources.getString(478));
    // The negative margins cancel the container's inner margins, so the header spans the
    // container's full width.
    header.setMargins(0, -9, 12, -16);
    mainContainer.add(header);

    LinkTextItem introText = new LinkTextItem(LangResources.getString(487), labelFont, 4605767);
    LinkTextItem phoneLabel = new LinkTextItem(LangResources.getString(488), labelFont, 4605767);
    LinkTextItem formatText = new LinkTextItem(LangResources.getString(489), labelFont, 4605767);
    if (DeviceInfo2.isRtlLanguage()) {
      introText.setAnchor(24);
      phoneLabel.setAnchor(24);
      formatText.setAnchor(24);
    }
    mainContainer.add(introText);
    mainContainer.add(phoneLabel);
    phoneInput = new TextInputField2(this, null, 100, 0, -1, 1, 1);
    phoneInput.setMargins(20, 7, 7, 0);
    phoneInput.addListener(this);
    mainContainer.add((Widget) phoneInput);
    mainContainer.add(formatText);
    addComponent(mainContainer);

    addItem(nextButton);
    addItem(cancelButton);

    // Without one-key back the text field gets focus at once; otherwise nothing is focused at
    // start.
    if (!Widget.hasOneKeyBack) {
      setFocus2(phoneInput);
    } else {
      setFocus2((Widget) null);
    }
    requestLayout();
  }

  public final boolean handleCommand(MenuCommand command, Widget source) {
    boolean handled = super.handleCommand(command, source);

    if (command == nextButton) {
      String phoneNumber = phoneInput.editor.getContent().trim();
      // Non-empty entries shorter than five characters are replaced by "". Example: "1234" sends
      // "", while "12345" is passed on unchanged. DeleteAccountScreen later sends no jid payload
      // for "".
      if (phoneNumber != null && phoneNumber.length() > 0 && phoneNumber.length() < 5) {
        phoneNumber = "";
      }
      // The verification screen gets this screen's parent, not this screen, so its back and cancel
      // paths skip the phone entry.
      VerificationScreen screen = new VerificationScreen(this.previousScreen, phoneNumber);
      ChatSessionManager chatSessionManager = ChatSessionManager.getInstance();
      chatSessionManager.setScreenInternal(screen, true);
      return true;
    }

    if (command == cancelButton) {
      ChatSessionManager chatSessionManager = ChatSessionManager.getInstance();
      chatSessionManager.setScreenInternal(this.previousScreen, true);
      return true;
    }
    return handled;
  }
}
