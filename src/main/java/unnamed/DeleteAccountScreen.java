/*
 * Shows the last confirmation step before deleting an account, with a header, two warning texts,
 * an icon, and a delete and a cancel command. Delete shows a busy dialog and sends a request of
 * type 75 through the ChatSessionManager singleton. If a jid was passed in, its UTF-8 bytes go
 * with the request. Cancel returns to the screen given to the constructor. The jid arrives from
 * VerificationScreen, which received it from PhoneEntryScreen.
 */
package unnamed;

public final class DeleteAccountScreen extends Screen implements CommandListener2 {
  private static final ImageSprite deleteIcon = new ImageSprite("/565-delete-acc-icon.png");
  private final MenuCommand deleteButton = new MenuCommand(LangResources.getString(81), MenuCommand.PRIORITY_8, 0);
  private final MenuCommand cancelButton = new MenuCommand(LangResources.getString(89), MenuCommand.PRIORITY_9, 0);
  private final Screen parentScreen;
  private final String jid;

  public DeleteAccountScreen(Screen parentScreen, String jid) {
    this.parentScreen = parentScreen;
    this.jid = jid;

    Container mainContainer = new Container(12L, true);
    addComponent(mainContainer);

    SectionHeader header = new SectionHeader(LangResources.getString(478));
    mainContainer.add(header);

    Container contentContainer = new Container(60L, true);
    // With one-key back, the content column's third margin is set to 80; otherwise all its margins
    // stay at zero.
    int rightReserve = Widget.hasOneKeyBack ? 80 : 0;
    contentContainer.setMargins2(0, 0, rightReserve, 0);
    mainContainer.add(contentContainer);

    LinkTextItem warningText = new LinkTextItem(LangResources.getString(484), TextUtils2.smallPlainFont, 4605767);
    warningText.setMargins(0, 18, 10, 18);
    contentContainer.add(warningText);

    LinkTextItem detailText = new LinkTextItem(LangResources.getString(483), TextUtils2.smallBoldFont, 4605767);
    detailText.setMargins(0, 18, 5, 18);
    contentContainer.add(detailText);

    if (DeviceInfo2.isRtlLanguage()) {
      detailText.setAnchor(24);
      warningText.setAnchor(24);
      header.setAnchor(24);
    }

    ImageItem imageItem = new ImageItem(deleteIcon);
    imageItem.setMargins(10, 0, 10, 0);
    imageItem.setAnchor(3);
    contentContainer.add(imageItem);

    addItem(deleteButton);
    addItem(cancelButton);
    requestLayout();
  }

  public final boolean handleCommand(MenuCommand command, Widget source) {
    // The base handler runs for every command, but its result is returned only for commands other
    // than delete and cancel.
    boolean handled = super.handleCommand(command, source);

    if (command == deleteButton) {
      Dialogs.showBusy(LangResources.getString(485), (Runnable) null, this);
      AppUtils.logEntry(9035700241147389575L, new Object[0]);

      // PhoneEntryScreen turns entries of one to four characters into "", so those cases send the
      // request with no payload. The screen itself does not navigate after sending.
      if (this.jid != null && this.jid.length() != 0) {
        byte[] jidBytes = AppUtils.encodeUtf8(this.jid, false);
        ChatSessionManager chatSessionManager = ChatSessionManager.getInstance();
        chatSessionManager.sendBytes(jidBytes, (byte) 75);
      } else {
        ChatSessionManager chatSessionManager = ChatSessionManager.getInstance();
        chatSessionManager.sendSimple((byte) 75);
      }
      return true;
    }

    if (command == cancelButton) {
      ChatSessionManager chatSessionManager = ChatSessionManager.getInstance();
      chatSessionManager.setScreenInternal(this.parentScreen, true);
      return true;
    }

    return handled;
  }
}
