/*
 * Opens the general FAQ page in the platform browser with the device language and locale as query
 * parameters, and shows an info alert over the owner if the platform request throws.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.AlertType;

final class FaqLinkCommand extends SafeTask {
  private final SupportModule owner;

  FaqLinkCommand(SupportModule arg, String blockerName) {
    super(blockerName);
    this.owner = arg;
  }

  protected final void execute() {
    String language = DeviceInfo2.getLanguage();
    String country = DeviceInfo2.getLocale();
    String faqUrl = "https://www.messenger.example/faq/general/28030015/?";
    if (language != null) {
      faqUrl = faqUrl + "lg=" + language;
    }
    // The parameter is added with a leading "&", so with a null language and a known locale the
    // URL ends in "?&lc=" plus the locale.
    if (country != null) {
      faqUrl = faqUrl + "&lc=" + country;
    }
    try {
      ContactListMidlet.getInstance().platformRequest(faqUrl);
    } catch (Exception e) {
      Dialogs.showAlert(LangResources.getString(578), 0, AlertType.INFO, owner);
    }
  }

}
