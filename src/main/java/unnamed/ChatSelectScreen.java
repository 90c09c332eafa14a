package unnamed;

/**
 * A screen to pick a row of a list: a title, an optional counter line, the list, and an
 * optional footer text.
 */
public class ChatSelectScreen extends Screen {
	protected final ListModel source;
	public final ContactListView listView;
	private final LinkTextItem counter;
	private MenuCommand selectCommand = null;
	private Screen returnScreen = null;

	public ChatSelectScreen(String title, ListModel model) {
		this(title, model, null);
	}

	public ChatSelectScreen(String title, ListModel model, String footer) {
		this.source = model;
		Container main = new Container(8L, true);
		addComponent(main);
		main.add(new TitleBar(title));
		counter = new LinkTextItem(null, TextUtils2.smallPlainFont, 0x919292);
		counter.setMargins(6, 6, 0, 6);
		if (DeviceInfo2.isRtlLanguage()) {
			counter.setAnchor(8);
		}
		main.add(counter);
		listView = new ContactListView(model);
		main.add(listView);
		if (footer != null) {
			LinkTextItem footerLabel = new LinkTextItem(footer, TextUtils2.smallPlainFont, 0x919292);
			footerLabel.setMargins(6, 6, 6, 6);
			main.add(footerLabel);
		}
		if (!Widget.hasGestures) {
			setFocus2(listView);
		}
	}

	/** Shows a line of text above the list, such as how many rows may still be picked. */
	public final void saveSearch(String text) {
		counter.setText(text);
		requestLayout();
	}

	/** Moves the selection of the list as the given arrow key would. */
	public final void moveFocus(int key) {
		listView.handleKey(key);
	}

	public final void showCommand(MenuCommand command) {
		addItem(command);
	}

	public final void hideCommand(MenuCommand command) {
		removeItem(command);
	}

	/** Adds a command that goes back to the given screen. */
	public final void setSelectCommand(MenuCommand command, Screen screen) {
		if (selectCommand != null) {
			removeItem(selectCommand);
		}
		selectCommand = command;
		returnScreen = screen;
		addItem(command);
	}

	public boolean handleCommand(MenuCommand command, Widget source) {
		if (command != null && command == selectCommand && returnScreen != null) {
			ChatSessionManager.getInstance().setScreen(returnScreen);
			return true;
		}
		return super.handleCommand(command, source);
	}
}
