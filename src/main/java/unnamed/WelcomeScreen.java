/*
 * First screen shown to a new user. It has an intro line, a branded panel with the logo, a terms
 * link, and start and exit commands. Building it also starts a background thread that waits one
 * second and then loads the country table. Start records flags in PrivacyStore and continues the
 * startup flow, terms opens the legal page in the platform browser, and exit hides the MIDlet.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStoreException;

public final class WelcomeScreen extends Screen implements CommandListener2 {
  private MenuCommand termsLink = new MenuCommand(LangResources.getString(143), MenuCommand.PRIORITY_8, 0);
  private MenuCommand startButton = new MenuCommand(LangResources.getString(144), MenuCommand.PRIORITY_12, 0);
  private MenuCommand exitButton = new MenuCommand(LangResources.getString(142), MenuCommand.PRIORITY_15, 0);
  private static Font headingFont = TextUtils2.plainFont;
  private static Font textFont = TextUtils2.smallPlainFont;
  private static Font smallFont = TextUtils2.smallPlainFont;

  public WelcomeScreen() {
    LinkTextItem line1 = new LinkTextItem(LangResources.getString(145), textFont, 6124146);
    line1.setMargins(11, 18, 12, 18);
    addComponent(line1);
    if (DeviceInfo2.isRtlLanguage()) {
      line1.setAnchor(24);
    }

    Separator separator = new Separator(7, 3452707);
    addComponent(separator);
    Container mainContainer = new Container(12L, true);
    mainContainer.setBackgroundColor(2179394);
    LinkTextItem brandText = new LinkTextItem(LangResources.getString(146), headingFont, 16777215);
    brandText.setAnchor(17);
    // Wide screens get larger top spacing above the brand text and the logo. The logo spacing is
    // slightly smaller when PlatformDetector.ashaPlatform is set.
    boolean largeScreen = isWideScreen();
    brandText.setMargins(largeScreen ? 12 : 6, 0, 0, 0);
    mainContainer.add(brandText);
    ImageItem logoItem = new ImageItem(ImageAssets.smallLogoImage);
    logoItem.setAnchor(17);
    if (!largeScreen) {
      logoItem.setMargins(10, 0, 9, 0);
    } else {
      logoItem.setMargins(PlatformDetector.ashaPlatform ? 15 : 22, 0, PlatformDetector.ashaPlatform ? 14 : 21, 0);
    }
    mainContainer.add(logoItem);

    LinkTextItem termsItem = new LinkTextItem(LangResources.getString(147), smallFont);
    termsItem.setLinkColors(6799304, 2310465, 11400959);
    termsItem.setAnchor(17);
    termsItem.setDefaultCommand(termsLink);
    mainContainer.add(termsItem);
    addComponent(mainContainer);

    addItem(startButton);
    addItem(exitButton);
    // On devices without gestures the terms link is focused, so its default command can be reached
    // by key.
    if (!Widget.hasGestures) {
      setFocus2(termsItem);
    }

    // Started on every construction. The one-second sleep inside the thread delays the table load
    // until after this screen is laid out.
    CountryPreloadThread preloadThread = new CountryPreloadThread(this, "country preload");
    preloadThread.start();

    requestLayout();
  }

  public final boolean handleCommand(MenuCommand command, Widget source) {
    boolean handled = super.handleCommand(command, source);

    if (command == startButton) {
      try {
        PrivacyStore.setFlag(16, true);
        // Flag 16 is always set on start. Entry 64 is reset to 0 only when LicenseStore is not in
        // mode 1.
        if (!LicenseStore.isMode1()) {
          PrivacyStore.set(64, 0);
        }
        ContactListMidlet.getInstance().startupScreenflow();
      } catch (RecordStoreException e) {
        AppUtils.logEntry(1582275437629092766L, new Object[] { e + "" });
      }
      return true;
    }

    if (command == termsLink) {
      String termsUrl = "https://www.chatservice.example/legal/";
      try {
        ContactListMidlet.getInstance().platformRequest(termsUrl);
      } catch (Exception e) {
        String message = LangResources.getString(125) + ' ' + termsUrl;
        Dialogs.showAlert(message, -2, null, this);
      }
      return true;
    }

    // Exit only hides the MIDlet; nothing here ends the application.
    if (command == exitButton) {
      ContactListMidlet.getInstance().hide();
      return true;
    }
    return handled;
  }
}
