/*
 * Runs the FAQ search on a background thread. It requests the search endpoint with the device
 * language, locale and URL-encoded query text, parses the XML reply and collects up to ten title
 * and URL pairs. With results it hides the owner's spinner and shows a results screen. With none,
 * after a non-200 status or a caught XML or IO error, it hides the spinner and sends the support
 * request with the stored e-mail, payload and the owner's mode.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class FaqSearchTask extends SafeThread {
  // Text used in the FAQ search query.
  private final String query;
  // E-mail address passed on to the support request.
  private final String email;
  // Bytes of the entered text, passed on to the support request.
  private final byte[] payload;
  private final SupportScreen owner;

  FaqSearchTask(SupportScreen owner, String queryParam, int priority, String query, String email, byte[] payload) {
    super(queryParam, 1);
    this.owner = owner;
    this.query = query;
    this.email = email;
    this.payload = payload;
  }

  public final void execute() {
    HttpRequest request = null;
    InputStream stream = null;
    String language = DeviceInfo2.getLanguage();
    String country = DeviceInfo2.getLocale();
    Vector vTitles = new Vector();
    Vector vUrls = new Vector();

    try {
      // A missing or empty language or locale falls back to "en" and "US", so the query always
      // carries both parameters.
      language = language != null && language.length() > 0 ? language : "en";
      country = country != null && country.length() > 0 ? country : "US";
      String url = "https://www.messenger.example/faq/client_search.php?platform=s40" + "&" + "lg" + "=" + language + "&" + "lc" + "=" + country + "&" + "query" + "=" + AppUtils.decodeUtf8(UrlCodec.encode(this.query, true, false), false) + "&" + "lite" + "=" + "1";
      request = new HttpRequest(url, "GET", 2);
      request.setRequestProperty(AppConstants.contentTypeHeader, AppConstants.formUrlEncodedType);
      int responseCode = request.getResponseCode();
      long contentLength = request.contentLength;
      AppUtils.logEntry(7714147056493106445L, new Object[]{"" + responseCode, "" + contentLength});
      // Any other status leaves both lists empty, which leads to the support request below.
      if (responseCode == 200) {
        stream = request.openInputStream();
        XmlReader reader = new XmlReader(stream);
        XmlArray results = new XmlArray(reader);

        // At most 10 results are taken.
        for (int i = 0; i < results.length() && i < 10; ++i) {
          MessageParser item = results.get(i);
          vTitles.addElement(item.getString("title"));
          vUrls.addElement(item.getString("url"));
        }
      }
    } catch (XmlException e) {
      AppUtils.logEntry(-517003022769253568L, new Object[]{"" + e});
    } catch (IOException e) {
      AppUtils.logEntry(2083520158190193266L, new Object[]{"" + e});
    } finally {
      // Runs after success and after a caught exception alike, so the stream and the connection
      // are released either way.
      AppUtils.closeInput(stream);
      if (request != null) {
        request.close();
      }
    }

    // Reached after success or a caught XmlException or IOException, so the spinner that the
    // screen started before this search is stopped in those cases.
    SupportScreen.hideProgressOf(this.owner);
    if (vTitles.size() > 0) {
      AppUtils.logEntry(2175125217559604264L, new Object[]{"" + this.query, "" + vTitles.size()});
      SearchResultsScreen resultsScreen = new SearchResultsScreen(this.owner, "  " + LangResources.getString(753), vTitles, vUrls);
      ChatSessionManager.getInstance().setScreenInternal(resultsScreen, true);
    } else {
      AppUtils.logEntry(-717517003407113245L, new Object[0]);
      SupportScreen.sendRequestFor(this.owner, this.email, this.payload, this.owner.mode);
    }
  }

}
