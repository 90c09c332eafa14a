package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The info screen of a contact: its name and number, opened from the contacts and favorites
 * tabs of the main screen, to which its back command returns; its message command opens the
 * chat with the contact.
 */
public final class SupportModule extends Screen {
	private final MainScreen owner;
	private final String[] items;
	private final MenuCommand backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
	private final MenuCommand messageCommand = new MenuCommand(LangResources.getStringWithArg(297, ""), MenuCommand.PRIORITY_10, 0);

	/**
	 * @param jid the contact's jid, or null to make it from the record's phone number
	 */
	public SupportModule(CachedRecord record, MainScreen owner, String jid) {
		this.owner = owner;
		String contactJid = jid != null ? jid : jidOf(record);
		this.items = new String[] { contactJid };

		Container form = new Container(26L, true);
		addComponent(form);
		form.add(new SectionHeader(ChatSessionManager.getInstance().getDisplayName(contactJid)));
		LinkTextItem number = new LinkTextItem(ChatEntry.getDisplayNumber(contactJid), TextUtils2.plainFont, 0x505350);
		number.setMargins(12, 18, 12, 18);
		if (DeviceInfo2.isRtlLanguage()) {
			number.setAnchor(Graphics.TOP | Graphics.RIGHT);
		}
		form.add(number);
		addItem(backCommand);
		addItem(messageCommand);
	}

	// The jid of the first number of the record that is a known user, else made from its first number
	private static String jidOf(CachedRecord record) {
		String[] numbers = record.keys;
		for (int i = 0; i < numbers.length; ++i) {
			String jid = ChatSessionManager.getInstance().getReverseName(numbers[i]);
			if (jid != null) {
				return jid;
			}
		}
		String digits = AppUtils.extractPhoneDigits(numbers[0]);
		if (digits.startsWith("+")) {
			digits = digits.substring(1);
		}
		return digits + '@' + AppConstants.serverHost;
	}

	public final boolean handleCommand(MenuCommand command, Widget source) {
		if (command == backCommand) {
			ChatSessionManager.getInstance().setScreen(owner);
			return true;
		}
		if (command == messageCommand) {
			ChatSessionManager.getInstance().setScreen(new ChatScreen(items[0]));
			return true;
		}
		return super.handleCommand(command, source);
	}

	/** The jids the screen is about. */
	static String[] getItems(SupportModule module) {
		return module.items;
	}
}
