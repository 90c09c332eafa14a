/*
 * Text input screen prefilled with the license key, with an extra link-text item added below.
 * Submit trims the text and rejects blank input with an info alert, staying on this screen.
 * Otherwise it stores the text under PrivacyStore key 0 and returns to the previous screen.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStoreException;

final class NameEditForm extends InputScreen {
    public NameEditForm(Screen parent) {
        super(parent, LangResources.getString(170), LicenseStore.getLicenseKey());
        LinkTextItem iconText = new LinkTextItem(LangResources.getString(581), TextUtils2.plainFont, 4671559);
        iconText.setMargins(0, 10, 0, 10);
        if (DeviceInfo2.isRtlLanguage()) {
            iconText.setAnchor(24);
        }
        container.add(iconText);
    }

    protected int getInputConstraints() {
        return 25;
    }

    protected void onSubmit(String text) {
        // Null or whitespace-only text is rejected before any store write.
        if (text == null || text.trim().length() == 0) {
            Dialogs.showAlert(LangResources.getString(173), 0, AlertType.INFO, this);
            return;
        }
        try {
            PrivacyStore.setString(0, text.trim());
            ChatSessionManager.getInstance().setScreen(this.returnScreen);
        } catch (RecordStoreException e) {
            AppUtils.logEntry(-7927840850441475233L, new Object[]{e});
            Dialogs.showAlert(LangResources.getString(98), 0, AlertType.ERROR, this.returnScreen);
        }
    }
}
