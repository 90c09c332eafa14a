/*
 * Request that reads the device locale, splits it into language and country, and passes both with
 * the callback url to removeAccount, marking itself finished right after the call.
 */
package unnamed;

public final class LocaleRequest extends BaseRequest {
    private String callbackUrl;

    public LocaleRequest(String url) {
        this.callbackUrl = url;
    }

    public final void execute(StanzaProcessor sp) {
        if (sp == null) {
            // With no processor, it reports 486 and stays unfinished.
            BaseRequest.fail(486, null);
            return;
        }
        String countryCode = System.getProperty("microedition.locale");
        String language = null;
        String country = null;
        if (countryCode != null) {
            // "en-US" gives language "en" and country "US"; a two-letter locale gives only a
            // language. A null property leaves both null.
            if (countryCode.length() >= 2) {
                language = countryCode.substring(0, 2);
            }
            if (countryCode.length() >= 5) {
                country = countryCode.substring(3, 5);
            }

        }
        AppUtils.logEntry(-2780366833360938370L, new Object[0]);
        sp.removeAccount(language, country, this.callbackUrl);
        this.finished = true;
    }
}
