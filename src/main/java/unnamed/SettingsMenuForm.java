/*
 * Menu screen offering up to three actions: choose a contact to share, pick media to send, or,
 * when flag_ll is set, send a contact record with no media and return. The results come back
 * through callbacks on this object, onResult from ContactPicker and onSelected from media
 * selection. listener2 is notified whenever a contact record is sent.
 */
package unnamed;

public final class SettingsMenuForm extends ItemListScreen
	implements ShareListener, MediaResultCallback, CommandListener2
{
	private MenuCommand backCommand;
	private MenuCommand selectCommand;

	private final Screen owner;

	private final CompletionListener listener2;

	public SettingsMenuForm(Screen owner, CompletionListener l2, boolean flag_ll)
	{
		super(LangResources.getString(169));

		backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
		selectCommand = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 0);

		this.owner = owner;
		this.listener2 = l2;

		setSelectionListener(selectCommand);
		addItem(backCommand);

		setListener(this);

		addItem(LangResources.getString(176), null);
		addItem(LangResources.getString(626), null);

		if (flag_ll)
			addItem(LangResources.getString(179), null);
	}

	public final boolean handleCommand(MenuCommand command, Widget w)
	{
		boolean handled = super.handleCommand(command, w);

		if (command == backCommand)
		{
			ChatSessionManager.getInstance().setScreen(owner);
		}
		else if (command == selectCommand)
		{
			int idx = getSelectedIndex();

			// Indices follow the order in which items were added. Index 2 exists only when flag_ll
			// was true, and any other index consumes the command without action.
			switch (idx)
			{
			case 0:
				ContactPicker picker = new ContactPicker(this, this);
				ChatSessionManager.getInstance().setScreen(picker);

				break;

			case 1:
				ChatSessionManager.getInstance().getGroups().selectMedia(this,
					(byte)1, null);

				break;

			case 2:
				sendLogout();

				ChatSessionManager.getInstance().setScreen(owner);

				break;

			default:
				return true;
			}
		}
		else
		{
			return handled;
		}

		return true;
	}

	public final void onSelected(byte type, String friendly, String mime, String path, long size)
	{
		// The chosen path is escaped as a URL before MediaSendScreen gets it. The type, name, MIME
		// type and size are not used here.
		path = AppUtils.toEscapedUrl(path);

		MediaSendScreen mss = new MediaSendScreen(owner, this, path);
		ChatSessionManager.getInstance().setScreen(mss);
	}

	public final void onResult(Contact2 contact)
	{
		// The contact's path is overwritten with the own jid before encoding, and the record is
		// sent with type byte 0x2f.
		contact.path = ChatSessionManager.getInstance().ownJid;

		try
		{
			byte[] buf = MessageCodec.contactToBytes(contact);
			ChatSessionManager.getInstance().sendBytes(buf, (byte)0x2f);
		}
		catch (Exception e)
		{
		}

		// Encoding and send failures are swallowed, so listener2 is notified whether or not
		// sending succeeded.
		if (listener2 != null)
			listener2.onDone();
	}

	private void sendLogout()
	{
		// Unlike onResult, this notifies the listener before the record is sent.
		CompletionListener l2 = listener2;

		if (l2 != null)
			l2.onDone();

		Contact2 contact = new Contact2();
		contact.path = ChatSessionManager.getInstance().ownJid;
		contact.mediaPath = null;

		try
		{
			byte[] buf = MessageCodec.contactToBytes(contact);
			ChatSessionManager.getInstance().sendBytes(buf, (byte)0x2f);
		}
		catch (Exception e)
		{
			
		}
	}
}
