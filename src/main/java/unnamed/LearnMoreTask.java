/*
 * Opens a help page in the platform browser, adding language and locale query parameters when the
 * device reports them. If the request throws, an alert is shown over the owning group screen
 * instead.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.AlertType;

final class LearnMoreTask
    extends SafeTask
{
    private final GroupChatScreen owner;

    LearnMoreTask( GroupChatScreen ownerScreen, String tag )
    {
	super(tag);
	this.owner = ownerScreen;
    }

    protected final void execute()
    {
	String language = DeviceInfo2.getLanguage();
	String country = DeviceInfo2.getLocale();

	// The query string is built incrementally, so a missing language or country is simply left
	// out.
	String url =
	    "https://support.example/faq/general/28030015/?";

	if ( language != null )
	{
	    url += "lg=";
	    url += language;
	}

	if ( country != null )
	{
	    url += "&lc=";
	    url += country;
	}

	try
	{
	    ContactListMidlet midlet =
	        ContactListMidlet.getInstance();

	    midlet.platformRequest(url);
	}
	catch ( Exception ignoreIt )
	{
	    String message = LangResources.getString(
		578 );

	    Dialogs.showAlert(
		message, 0,
		AlertType.INFO,
		owner );
	}
    }
}
