package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The info screen of a contact: its name, number, status and photo, opened from the contacts and favorites
 * tabs of the main screen, to which its back command returns; its message command opens the chat with the
 * contact, its security code command the security code of the chat with the contact.
 */
public final class SupportModule extends Screen {
	private final MainScreen owner;
	private final String[] items;
	private final MenuCommand backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
	private final MenuCommand messageCommand = new MenuCommand(LangResources.getStringWithArg(297, ""), MenuCommand.PRIORITY_10, 0);
	private final MenuCommand securityCodeCommand = new MenuCommand(LangResources.getString(765), MenuCommand.PRIORITY_12, 2);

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
		String status = ChatSessionManager.getInstance().getStatusText(contactJid);
		if (status != null && status.length() > 0) {
			LinkTextItem statusText = new LinkTextItem(status, TextUtils2.smallPlainFont, 0x9B9C9C);
			statusText.setMargins(0, 18, 12, 18);
			form.add(statusText);
		}
		// the profile photo, asked for when not stored yet
		AvatarView photo = new AvatarView(contactJid);
		photo.setMargins(0, 18, 12, 18);
		form.add(photo);
		addItem(backCommand);
		addItem(messageCommand);
		addItem(securityCodeCommand);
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
		if (command == securityCodeCommand) {
			ChatSessionManager.getInstance().setScreen(new SecurityCodeScreen(items[0], this));
			return true;
		}
		return super.handleCommand(command, source);
	}

	/** The jids the screen is about. */
	static String[] getItems(SupportModule module) {
		return module.items;
	}
}
