/*
 * Lets the user switch privacy setting 91 between two options shown with check marks, with the
 * checked row reflecting the stored value. Selecting a row writes 1 or 0 to PrivacyStore, skipping
 * the write when the stored value already equals it. It then refreshes a SecurityInfoForm parent
 * and returns to the parent. Back returns without saving.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class ToggleOptionList extends ItemListScreen implements CommandListener2
{
	private Screen parent;

	private final MenuCommand backCommand;
	private final MenuCommand selectCommand;

	private int currentIndex = -1;
	private int savedIndex = -1;

	private final String[] optionLabels = {
		LangResources.getString(309),
		LangResources.getString(308) };

	public ToggleOptionList(Screen p)
	{
		super(LangResources.getString(763), LangResources.getString(764));

		backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 1);
		selectCommand = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_12, 1);

		parent = p;
		addItem(backCommand);
		setSelectionListener(selectCommand);
		setListener(this);

		loadSetting();
	}

	private void loadSetting()
	{
		Integer val = (Integer)PrivacyStore.get(91);
		savedIndex = val.intValue();
		// Row 0 (label 309) is checked for any positive stored value, and row 1 (label 308)
		// otherwise; for example a stored 0 checks row 1.
		currentIndex = (savedIndex > 0) ? 0 : 1;

		AppUtils.logEntry(-6154932785652661418L, new Object[] { Integer.toString(currentIndex) });

		deleteAll();

		addItem(LangResources.getString(309), null);
		addItem(LangResources.getString(308), null);
	}

	public final boolean handleCommand(MenuCommand command, Widget w)
	{
		boolean handled = super.handleCommand(command, w);

		if (command == backCommand)
		{
			ChatSessionManager.getInstance().setScreen(parent);
		}
		else if (command == selectCommand)
		{
			int idx = getSelectedIndex();

			try
			{
				switch (idx)
				{
				case 0:
					if (savedIndex != 1)
					{
						PrivacyStore.set(91, 1);
						AppUtils.doNothing();
					}

					break;

				case 1:
					if (savedIndex != 0)
						PrivacyStore.set(91, 0);

					break;

				default:
					break;
				}

				if (parent instanceof SecurityInfoForm)
					((SecurityInfoForm)parent).loadSetting();

				ChatSessionManager.getInstance().setScreen(parent);
			}
			catch (RecordStoreException e)
			{
				// If saving fails, the failure is logged and this screen stays open, with the
				// parent left unrefreshed.
				AppUtils.logEntry(3373209895775026396L, new Object[] { Integer.toString(savedIndex) });
			}
		}
		else
		{
			return handled;
		}

		return true;
	}

	public final ItemRenderer getItem(int index)
	{
		// Rows are drawn from optionLabels rather than from the items added in loadSetting, so
		// index must be 0 or 1.
		return new CheckmarkListItem(optionLabels[index], null, (index == currentIndex), TextUtils2.plainFont);
	}
}
