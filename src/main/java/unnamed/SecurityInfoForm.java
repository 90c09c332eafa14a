/*
 * Shows one item describing the current value of privacy setting 91, with commands to go back,
 * open ToggleOptionList to change the value, or open a web page. loadSetting rebuilds the item
 * from the stored value. ToggleOptionList calls it to refresh this form after saving.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.AlertType;

public final class SecurityInfoForm extends ItemListScreen implements CommandListener2
{
	private final Screen parent;

	private final MenuCommand backCommand;
	private final MenuCommand helpCommand;
	private final MenuCommand linkCommand;

	private int savedIndex = -1;

	private final String[] optionLabels = {
		LangResources.getString(308),
		LangResources.getString(309) };

	public SecurityInfoForm(Screen p)
	{
		super(LangResources.getString(760), LangResources.getString(761), null);

		backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 1);
		helpCommand = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_12, 1);
		linkCommand = new MenuCommand(LangResources.getString(121), MenuCommand.PRIORITY_8, 1);

		parent = p;
		addItem(backCommand);
		addItem(linkCommand);

		// Registers the help command as the item-selection action, and handleCommand identifies it
		// through selectionListener.
		setSelectionListener(helpCommand);

		loadSetting();
	}

	public final void loadSetting()
	{
		Integer val = (Integer)PrivacyStore.get(91);
		savedIndex = val.intValue();
		
		deleteAll();

		// Any positive stored value shows label 309, and zero or a negative value shows label 308.
		// ToggleOptionList lists the same labels in reverse order, so its checked row names the
		// same label.
		int idx = (savedIndex > 0) ? 1 : 0;
		String s = LangResources.getString(763) + "\n" + optionLabels[idx];
		addItem(s, null);
	}

	public final boolean handleCommand(MenuCommand command, Widget w)
	{
		boolean handled = super.handleCommand(command, w);

		if (command == backCommand)
		{
			ChatSessionManager.getInstance().setScreen(parent);
		}
		else if (command == selectionListener)
		{
			ToggleOptionList tEnc2form = new ToggleOptionList(this);
			ChatSessionManager.getInstance().setScreen(tEnc2form);
		}
		else if (command == linkCommand)
		{
			String lang = DeviceInfo2.getLanguage();
			String loc = DeviceInfo2.getLocale();

			String url = "https://www.lanvedor.com/security/?";

			// The language and locale are appended only when known.
			if (lang != null)
				url += "lg=" + lang;

			if (loc != null)
				url += "&lc=" + loc;

			// If the platform request throws, the user is shown an info alert instead.
			try
			{
				ContactListMidlet.getInstance().platformRequest(url);
			}
			catch (Exception e)
			{
				Dialogs.showAlert(LangResources.getString(578), 0, AlertType.INFO, this);
			}
		}
		else
		{
			return handled;
		}

		return true;
	}
}
