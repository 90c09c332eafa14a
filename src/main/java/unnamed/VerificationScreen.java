/*
 * Verification step of account deletion, built on InfoScreen. It shows a warning header and an
 * explanatory panel. submitNumber sends credentials through ChatSessionManager and marks a request
 * as pending. onResult clears that mark. A result equal to the stored account id moves to
 * DeleteAccountScreen with the same parent and jid; anything else shows an error. A cancel in
 * between makes the next result be ignored.
 */
package unnamed;

public final class VerificationScreen extends InfoScreen {
  private static ImageSprite warningIcon = new ImageSprite("/565-icon-explamation.png");
  private static int[] gradientWeights = { 1, 1 };
  private static int[] gradientColors = { 14145752, 16777215 };
  private MenuCommand okButton = new MenuCommand(LangResources.getString(89), MenuCommand.PRIORITY_9, 0);
  private boolean ignoreNextCallback = false;
  private Screen parentScreen;
  private boolean waitingForCode = false;
  private String jid;

  public VerificationScreen(Screen parentScreen, String jid) {
    super(false, LangResources.getString(478), LangResources.getString(479), TextUtils2.plainFont);
    this.parentScreen = parentScreen;
    this.jid = jid;

    ImageItem imageItem = new ImageItem(warningIcon);
    if (DeviceInfo2.isRtlLanguage()) {
      imageItem.setAnchor(6);
      headerContainer.insert(imageItem, 0);
    } else {
      imageItem.setAnchor(10);
      headerContainer.add(imageItem);
    }

    Container mainContainer = new Container(4L, true);
    // Negative outer margins cancel the body's side margins, so the background fills the full
    // width. Matching inner margins keep the text inset like the rest of the body.
    mainContainer.setMargins(0, -bodyContainer.getMarginLeft2(), 0, -bodyContainer.getMarginRight2());
    mainContainer.setMargins2(15, bodyContainer.getMarginLeft2(), 0, bodyContainer.getMarginRight2());
    mainContainer.setBackgroundColor(16514043);
    bodyContainer.insert(mainContainer, 0);

    LinkTextItem warningIconItem = new LinkTextItem(LangResources.getString(480), TextUtils2.boldFont, 4737096);
    warningIconItem.setMargins(0, 12, 0, 12);
    warningIconItem.adjustPaddingTop(21);
    mainContainer.add(warningIconItem);

    LinkTextItem messageItem = new LinkTextItem(LangResources.getString(482), TextUtils2.plainFont, 4737096);
    messageItem.setDefaultIndent(12);
    messageItem.adjustPaddingTop(21);
    mainContainer.add(messageItem);

    Separator separator = new Separator(gradientWeights, gradientColors);
    // The separator likewise cancels the panel's inner side margins, so it spans the panel's full
    // width.
    separator.setMargins(16, -mainContainer.getMarginLeft2(), 0, -mainContainer.getMarginRight2());
    mainContainer.add(separator);

    if (DeviceInfo2.isRtlLanguage()) {
      imageItem.setAnchor(6);
      warningIconItem.setAnchor(24);
      messageItem.setAnchor(24);
      headerContainer.setAnchor(24);
    }

    addItem(okButton);

    setFocus2(form.focusItem);
  }

  /**
   * The type code is sent as its decimal string, and waitingForCode stays true until onResult
   * runs.
   */
  protected final boolean submitNumber(int verificationTypeCode, String number) {
    AppUtils.logEntry(4083247314410167947L, new Object[] {
        Integer.toString(verificationTypeCode),
        String.valueOf(number)
    });
    this.waitingForCode = true;
    ChatSessionManager chatSessionManager = ChatSessionManager.getInstance();
    chatSessionManager.sendCredentials(Integer.toString(verificationTypeCode), number);
    return true;
  }

  public final void handleRequest(ServerRequest serverRequest) {
  }

  protected final boolean isRequestPending() {
    return this.waitingForCode;
  }

  /**
   * Only the next result is skipped; onResult clears the flag when it consumes that result.
   */
  protected final void onRequestCancelled() {
    this.ignoreNextCallback = true;
  }

  public final void onResult(String codeValue) {
    // Cleared first, so a cancelled request also stops counting as pending.
    this.waitingForCode = false;
    if (this.ignoreNextCallback) {
      this.ignoreNextCallback = false;
      return;
    }
    String message;
    // A null result shows one message, and a non-null result that does not match the account id
    // shows another.
    if (codeValue == null) {
      message = LangResources.getString(486);
    } else {
      // stringsDiffer returning false means the code equals the stored account id. Only then does
      // the flow reach deletion.
      if (!AppUtils.stringsDiffer(codeValue, LicenseStore.getAccountId())) {
        DeleteAccountScreen deleteAccountScreen = new DeleteAccountScreen(this.parentScreen, this.jid);
        ChatSessionManager chatSessionManager = ChatSessionManager.getInstance();
        chatSessionManager.setScreenInternal(deleteAccountScreen, true);
        return;
      }
      message = LangResources.getString(481);
    }
    showError(message);
  }

  public final boolean handleCommand(MenuCommand command, Widget source) {
    boolean handled = super.handleCommand(command, source);
    if (command == okButton) {
      ChatSessionManager chatSessionManager = ChatSessionManager.getInstance();
      chatSessionManager.setScreenInternal(this.parentScreen, true);
      return true;
    }
    return handled;
  }
}
