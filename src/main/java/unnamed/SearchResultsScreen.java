package unnamed;

import java.util.Vector;

/**
 * The FAQ articles found for the text of a support request: selecting one
 * opens it in the browser; the send command sends the request after all.
 */
final class SearchResultsScreen extends ItemListScreen {

    private final SupportScreen owner;
    /** The URL of each article, in the order of the titles. */
    private final Vector urls;
    private final MenuCommand openCommand = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 1);
    private final MenuCommand sendCommand = new MenuCommand(LangResources.getString(82), MenuCommand.PRIORITY_8, 1);
    private final MenuCommand backCommand = new MenuCommand(LangResources.getString(167), MenuCommand.PRIORITY_14, 1);

    /**
     * @param owner the support screen the search was made from
     * @param titles the titles of the articles found
     * @param urls their URLs
     */
    SearchResultsScreen(SupportScreen owner, String title, Vector titles, Vector urls) {
        super(title);
        this.owner = owner;
        this.urls = urls;
        setSelectionListener(openCommand);
        addItem(sendCommand);
        addItem(backCommand);
        for (int i = 0; i < titles.size(); i++) {
            addItem((String) titles.elementAt(i), null);
        }
    }

    public final boolean handleCommand(MenuCommand command, Widget item) {
        if (command == openCommand) {
            int index = getSelectedIndex();
            if (index >= 0 && index < urls.size()) {
                String url = (String) urls.elementAt(index);
                SupportScreen.openUrl(url, url, this);
            }
            return true;
        }
        if (command == sendCommand) {
            // the request's alert shows next, over this screen (a support screen set first would come after it)
            SupportScreen.sendRequestFor(owner, SupportScreen.getEmail(owner), SupportScreen.getPayload(owner), owner.mode);
            return true;
        }
        if (command == backCommand) {
            ChatSessionManager.getInstance().setScreen(owner);
            return true;
        }
        return super.handleCommand(command, item);
    }
}
