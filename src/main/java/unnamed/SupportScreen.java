package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;

/**
 * Support contact screen: takes an e-mail address and a text, searches the FAQ with the text and otherwise sends
 * a support request.
 */
public final class SupportScreen extends Screen {
  // Shared font used across all label widgets.
  public static final Font labelFont = TextUtils2.smallPlainFont;
  /**
   * Outer vertical container holding every widget; exposed through getBox.
   */
  private final Container box;
  // Text and e-mail input fields.
  private final TextInputField2 phoneField;
  /**
   * Stays null on the Asha platform, where no e-mail field is created; handleCommand reads it only
   * off Asha.
   */
  private TextInputField2 emailField;
  private final LinkTextItem statusLabel;
  // Primary action: search the FAQ, then send the request.
  private final MenuCommand faqCommand = new MenuCommand(LangResources.getString(149), MenuCommand.PRIORITY_8, 0);
  private final MenuCommand closeCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
  private final ContactListMidlet midlet;
  public final Screen parent;
  public final int mode;
  private String email;
  private byte[] payload;
  // Guards against duplicate send requests.
  private boolean sending = false;
  private Spinner spinnerScreen;
  private Spinner searchSpinner;
  /**
   * Set only by the timeout task once 30 s pass without an attempt; nothing in this class clears
   * it.
   */
  private boolean sendPending = false;
  /**
   * Set through setAttempted; once set, the timeout no longer marks the send pending.
   */
  private boolean attempted = false;
  private static int instances = 0;

  /**
   * Constructs the screen with the given parent canvas and mode value.
   */
  private SupportScreen(Screen parent, int pattern) {
    midlet = ContactListMidlet.getInstance();

    this.parent = parent;
    // Sent at the end of the support request.
    this.mode = pattern;

    // Layout container holding widgets vertically.
    Container container = new Container(286L, true);

    this.box = container;
    this.box.setMargins2(0, 9, 0, 16);
    SectionHeader sectionHeader = new SectionHeader(LangResources.getString(82));
    // The -9 and -16 margins undo the box's 9 and 16 on the same sides, so the header reaches both
    // edges.
    sectionHeader.setMargins(0, -9, 12, -16);
    container.add(sectionHeader);

    // On Asha no e-mail label or field is added, and the status label uses string 231 instead of
    // 735.
    if (!PlatformDetector.isAshaPlatform()) {
      LinkTextItem emailStatus = new LinkTextItem(LangResources.getString(734), labelFont, 4605767);
      emailField = new TextInputField2(this, null, 100, 0, -1, 1, 1);
      emailField.addListener((SelectionListener) this);
      emailField.setMargins(3, 7, 5, 0);
      container.add(emailStatus);
      container.add((Widget) this.emailField);
    }

    this.statusLabel = new LinkTextItem(LangResources.getString(PlatformDetector.isAshaPlatform() ?
      231 : 735), labelFont, 4605767);

    if (DeviceInfo2.isRtlLanguage()) {
      this.statusLabel.setAnchor(24);
    }

    container.add(this.statusLabel);
    int textFieldMode = Widget.hasOneKeyBack ? 2 : 3;
    int immediateSubmit = Widget.hasOneKeyBack ? 1 : -1;

    this.phoneField = new TextInputField2(this, null, 100, 0, -1, immediateSubmit, textFieldMode);
    this.phoneField.setMargins(PlatformDetector.isAshaPlatform() ? 25 : 5, 7, 20, 0);
    this.phoneField.addListener((SelectionListener) this);
    container.add((Widget) this.phoneField);

    this.addComponent(container);
    this.addItem(this.faqCommand);
    this.addItem(this.closeCommand);

    // Without one-key back, the first input gets focus: the text field on Asha, the e-mail field
    // elsewhere; with one-key back, nothing is focused.
    if (!Widget.hasOneKeyBack) {
      this.setFocus2(PlatformDetector.isAshaPlatform() ? this.phoneField : this.emailField);
    } else {
      this.setFocus2((Widget) null);
    }

    // Spinner shown while the server status is checked.
    this.spinnerScreen = new Spinner(this, LangResources.getString(515), true);
    this.addListener(this.spinnerScreen);

    // Both tasks start at construction, so the 30 s timeout counts from when the screen is built,
    // not from sending.
    this.startSpinnerTask();
    this.startTimeoutCheck();

    this.requestLayout();
  }

  /**
   * Handles the FAQ search and close commands.
   */
  public final boolean handleCommand(MenuCommand command, Widget widget) {
    // super.handleCommand runs for every command, but its result is returned only for commands
    // other than these two.
    boolean ret = super.handleCommand(command, widget);

    if (command == this.faqCommand) {
      // Copy from input fields.
      String enteredPhone = this.phoneField.editor.getContent().trim();
      // Length is checked in UTF-8 bytes, so 10 bytes can be fewer than 10 characters, e.g. five
      // two-byte letters.
      byte[] phoneBlob = AppUtils.encodeUtf8(enteredPhone, false);

      // At least 10 bytes are required.
      boolean validPhoneBlob = phoneBlob.length >= 10;
      boolean validEmail = PlatformDetector.isAshaPlatform();
      String email = null;
      if (!validEmail) {
        email = this.emailField.editor.getContent().trim();

        // Passes when both "@" and "." appear after the first character; their order is not
        // checked, so "a.b@c" passes.
        int emailBlobLen = email == null ? -1 : email.length();
        int ePos = email.indexOf("@");
        int dotPos = email.indexOf(".");
        validEmail = validEmail | ePos > 0 && ePos < emailBlobLen && dotPos > 0 && dotPos < emailBlobLen;
      }

      // When both checks fail, the e-mail alert is shown rather than the short-text alert.
      if (validPhoneBlob && validEmail) {
        // Search the FAQ before sending the request.
        this.showProgress();
        this.startFaqRequest(email, enteredPhone, phoneBlob);
      } else if (!validEmail) {
        Dialogs.showAlert(LangResources.getString(737), 0, AlertType.ERROR, this);
      } else if (!validPhoneBlob) {
        Dialogs.showAlert(LangResources.getString(326), 0, AlertType.ERROR, this);
      }
    } else if (command == this.closeCommand) {
      // Return to the parent screen.
      ChatSessionManager.getInstance().setScreenInternal(this.parent, true);
    } else {
      return ret;
    }

    return true;
  }

  /**
   * Starts the FAQ search for the entered text.
   */
  private void startFaqRequest(String email, String enteredPhone, byte[] phoneBlob) {
    // Kept so the request can be rebuilt after the search through getEmail and getPayload; email
    // is null on Asha.
    this.email = email;
    this.payload = phoneBlob;
    // Perform search first before sending the support request.
    FaqSearchTask searchWorker = new FaqSearchTask(this, "Send FAQ Request", 1, enteredPhone, email, phoneBlob);
    searchWorker.start();
  }

  /**
   * Adds and starts the search spinner.
   */
  private void showProgress() {
    // A new spinner is created on each call, and hideProgress removes only the most recent one.
    this.searchSpinner = new Spinner(this, LangResources.getString(283), true);
    this.addListener(this.searchSpinner);
    this.searchSpinner.start();
  }

  private void hideProgress() {
    // There is some expectation that the spinner is currently showing.
    this.searchSpinner.stop();
    this.removeListener(this.searchSpinner);
  }

  /**
   * Sends the support request to the server.
   *
   * @param email     e-mail address, length-prefixed unless on the Asha platform
   * @param phoneBlob bytes of the entered text
   * @param mode      appended as the last 4 bytes
   */
  private void sendRequest(String email, byte[] phoneBlob, int mode) {
    // Only the first call sends; later calls return until resetSending clears the flag.
    if (this.sending) {
      return;
    }

    this.sending = true;
    int phoneLen = !PlatformDetector.isAshaPlatform() ? email.length() : 0;

    // Extra 4 bytes hold the trailing mode value.
    int requestLen = phoneBlob.length + 4;
    if (!PlatformDetector.isAshaPlatform()) {
      // Extra 4 bytes hold the e-mail length prefix.
      requestLen += (phoneLen + 4);
    } else {
      // show that we are busy
      Dialogs.showBusy(LangResources.getString(371), (Runnable) null, this);
    }

    // Off Asha the layout is a 4-byte e-mail length, the e-mail, the text, then a 4-byte mode: a
    // 12-character e-mail with 20 text bytes gives 4 + 12 + 20 + 4 = 40. On Asha it is 20 + 4 =
    // 24.
    byte[] sendBlob = new byte[requestLen];
    int copyOffset = 0;
    if (!PlatformDetector.isAshaPlatform()) {
      AppUtils.writeInt(sendBlob, phoneLen, 0);
      System.arraycopy(AppUtils.encodeUtf8(email, false), 0, sendBlob, 4, phoneLen);
      copyOffset += (phoneLen + 4);
    }

    System.arraycopy(phoneBlob, 0, sendBlob, copyOffset, phoneBlob.length);
    copyOffset += phoneBlob.length;
    AppUtils.writeInt(sendBlob, mode, copyOffset);
    ChatSessionManager.getInstance().sendBytes(sendBlob, (byte) 21);
    // Off Asha a confirmation alert returning to parent follows; on Asha only the earlier busy
    // alert is shown.
    if (!PlatformDetector.isAshaPlatform()) {
      Dialogs.showAlertWithButton((String) null, LangResources.getString(749), 0, AlertType.INFO,
          this.parent, LangResources.getString(81));
    }
  }

  /**
   * Clears the duplicate-send guard so sendRequest may send again.
   */
  public final void resetSending() {
    this.sending = false;
  }

  private void startSpinnerTask() {
    this.spinnerScreen.start();
    SupportCheckTask spinnerTask = new SupportCheckTask(this);
    spinnerTask.start();
  }

  private void startTimeoutCheck() {
    SendTimeoutTask timeoutTask = new SendTimeoutTask(this, "server status check timeout");
    timeoutTask.start();
  }

  /**
   * deferredRemoval becomes the task's resetFocus flag, which clears focus after removal.
   */
  private void removeSpinnerLater(boolean deferredRemoval) {
    // Runs the removal on the display's event thread.
    ContactListMidlet.getInstance()._display.callSerially(new SpinnerRemoveTask(this, "cs remove spinner", deferredRemoval));
  }

  /**
   * Never stale once LicenseStore is ready; otherwise stale only when the login stage is non-zero
   * and the last ping is over 300000 ms (5 minutes) old.
   */
  public static boolean isConnectionStale() {
    if (LicenseStore.isReady()) {
      return false;
    }

    ChatSessionManager manager = ChatSessionManager.getInstance();
    if (manager.getLoginStage() != 0 && (System.currentTimeMillis() - ChatSessionManager.getInstance()
        .getLastPing()) > 5 * 60 * 1000) {
      return true;
    }
    return false;
  }

  /**
   * Builds the connection help URL from device and account data and shows a timed alert whose task
   * opens it.
   */
  public static void openSupportLink(boolean badApn, boolean fromTimeout, Screen screen) {
    boolean accountIdEmpty = LicenseStore.isAccountIdEmpty();
    String mcc = DeviceInfo2.getMcc(1);
    // A zero or negative number is left out of the query.
    int countryCode = accountIdEmpty ? LicenseStore.getFallbackNumber() : LicenseStore.getPrimaryNumber();
    String language = DeviceInfo2.getLanguage();
    String locale = DeviceInfo2.getLocale();
    String query = "";
    ByteArrayOutputStream stream = null;

    try {
      stream = new ByteArrayOutputStream();
      // Each parameter is written only when present, in the order bad_apn, lg, lc, cc, mcc.
      if (badApn) {
        UrlCodec.writeParam("bad_apn", "true", false, stream);
      }

      if (language != null) {
        UrlCodec.writeParam("lg", language, false, stream);
      }

      if (locale != null) {
        UrlCodec.writeParam("lc", locale, false, stream);
      }

      if (countryCode > 0) {
        UrlCodec.writeParam("cc", String.valueOf(countryCode), false, stream);
      }

      if (mcc != null) {
        UrlCodec.writeParam("mcc", mcc, false, stream);
      }

      byte[] bytes = stream.toByteArray();
      // An empty stream leaves query as "", so the URL ends at platform=s40.
      if (bytes.length != 0) {
        // The last byte is left out.
        query = "&" + AppUtils.decodeUtf8Range(bytes, 0, bytes.length - 1, false);
      }
    } catch (Throwable e) {
      // On any error query stays "" and the link opens without parameters.
      AppUtils.logEntry(7635726649735762844L, new Object[]{e});
    } finally {
      AppUtils.closeOutput(stream);
    }

    String url = "https://www.messenger.example/faq/link/connection.php?platform=s40" + query;
    String message;
    if (badApn) {
      message = LangResources.getString(529);
    } else {
      message = LangResources.getString(530);
    }

    boolean loggedIn = ChatSessionManager.getInstance().getLoginStage() != 0;
    long lastPing = ChatSessionManager.getInstance().getLastPing();
    String lastPingText = TimeFormatter2.formatDuration(lastPing);
    AppUtils.logEntry(7038896809031867678L, new Object[]{"" + fromTimeout, "" + loggedIn, "" + lastPingText, "" + badApn, "" + countryCode, "" + mcc});
    OpenUrlTask openTask = new OpenUrlTask("support link", url, screen);
    // openTask is handed to the alert; when it runs, it opens url and returns to screen only on
    // success.
    Dialogs.showAlertDialogTimed(1, null, message, -2, AlertType.INFO, openTask, null, null,
      ContactListMidlet.getInstance()._display, screen, true);
  }

  /**
   * Returns false after showing an alert naming displayUrl, not the requested url, when the
   * platform request throws.
   */
  public static boolean openUrl(String url, String displayUrl, Screen screen) {
    ContactListMidlet midlet = ContactListMidlet.getInstance();

    try {
      AppUtils.logEntry(-923623255529885980L, new Object[]{url + ""});
      midlet.platformRequest(url);
      return true;
    } catch (Throwable e) {
      AppUtils.logEntry(4814825375057771392L, new Object[]{url + "", e});
      Dialogs.showAlert(LangResources.getStringWithArg(125, displayUrl), -2, AlertType.INFO, screen);
      return false;
    }
  }

  /**
   * @param parentCanvas where this screen is requested from.
   * @param pattern      mode value sent with the request.
   */
  public static void show(Screen parentCanvas, int pattern) {
    // The constructor already starts the status check and the timeout before the screen is shown.
    SupportScreen csScreen = new SupportScreen(parentCanvas, pattern);
    ChatSessionManager.getInstance().setScreenInternal(csScreen, true);
  }

  /**
   * Static accessors that give the helper tasks in this package access to private state.
   */
  static String getEmail(SupportScreen screen) {
    return screen.email;
  }

  static byte[] getPayload(SupportScreen screen) {
    return screen.payload;
  }

  static void sendRequestFor(SupportScreen screen, String email, byte[] phoneBlob, int mode) {
    screen.sendRequest(email, phoneBlob, mode);
  }

  static void hideProgressOf(SupportScreen screen) {
    screen.hideProgress();
  }

  static boolean isSendPending(SupportScreen screen) {
    return screen.sendPending;
  }

  // Always sets the flag to true, whatever value is passed.
  static boolean setAttempted(SupportScreen screen, boolean value) {
    screen.attempted = true;
    return true;
  }

  static boolean isAttempted(SupportScreen screen) {
    return screen.attempted;
  }

  static TextInputField2 getPhoneField(SupportScreen screen) {
    return screen.phoneField;
  }

  static Container getBox(SupportScreen screen) {
    return screen.box;
  }

  static LinkTextItem getStatusLabel(SupportScreen screen) {
    return screen.statusLabel;
  }

  static void removeSpinnerOf(SupportScreen screen, boolean deferredRemoval) {
    screen.removeSpinnerLater(deferredRemoval);
  }

  // Always sets the flag to true, whatever value is passed.
  static boolean setSendPending(SupportScreen screen, boolean value) {
    screen.sendPending = true;
    return true;
  }

  static Spinner getSpinner(SupportScreen screen) {
    return screen.spinnerScreen;
  }
}
