/*
 * Builds a phone-number entry form: an optional header button showing the chosen country as "name
 * (+code)", a "+" label, a dial-code field and a number field. Edits in either field pass through
 * onSelect to updateLayout. updateLayout matches the dial code against CountryTable, limits and
 * reformats the number, and syncs selectedIndex back to the header. The header's OK command opens
 * a country list screen, and selecting or cancelling there returns to the owning screen. A
 * selection rewrites the dial code through updateFromSpec, and getSpec and getFormattedInput turn
 * the current text into a validated country and number, throwing NumberFormatException when either
 * is invalid.
 */
package unnamed;

import java.io.IOException;

public final class CodecSettingsForm extends Container implements CommandListener2, SelectionListener
{
	/**
	 * okCommand sits on the header button, while selectCommand and cancelCommand belong to the
	 * country list screen; handleCommand tells all three apart by identity.
	 */
	private final MenuCommand okCommand = new MenuCommand(LangResources.getString(182), MenuCommand.PRIORITY_10, 0);
	private final MenuCommand selectCommand = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 0);
	private final MenuCommand cancelCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
	private Screen screen;
	private final UpdateListener listener;
	private Container topGroup;
	public final TextButton headerField;
	private Container bottomGroup;
	public final TextInputField2 numberField;
	private TextInputField2 inputField;
	public final Widget focusItem;
	private NumberFormatter formatter = null;
	/**
	 * Index into CountryTable of the chosen country; updateFromSpec ignores values outside 0 to
	 * count-1.
	 */
	private int selectedIndex = 0;
	/**
	 * lastText and currentSpec cache getSpec's lookup, so CountryTable is searched only when the
	 * dial-code text changes.
	 */
	private String lastText = null;
	private Country currentSpec = null;
	/**
	 * Country list screen while it is open, otherwise null, which makes a select command with no
	 * open list fail.
	 */
	private ChatSelectScreen pendingDialog = null;

	public CodecSettingsForm(Screen screen, UpdateListener listener, boolean showChooser)
	{
		super(0L, true);
		this.screen = screen;
		this.topGroup = new Container(0L, false);
		this.headerField = new TextButton();
		this.headerField.setListener((CommandListener2)this);
		this.headerField.addCommand(this.okCommand);
		this.headerField.setMargins(10, 0, 10, 0);
		this.topGroup.add(this.headerField);
		// The header is always built and wired, but only added to the form when a chooser is
		// wanted.
		if (showChooser)
		{
			add(this.topGroup);
		}

		this.bottomGroup = new Container(0L, false);
		// With a visible header on a narrow screen, the fields get a left margin of the header's
		// preferred width plus 37.
		if (showChooser && !Screen.isWideScreen())
		{
			this.bottomGroup.setMargins(4, this.headerField.getPreferredWidth() + 37, 10, -12);
		}
		else
		{
			this.bottomGroup.setMargins(10, 0, 10, -12);
		}

		PrefixLabel label;
		(label = new PrefixLabel(0, TextUtils2.plainFont, 0xAFAFB0, "+")).setMargins(0, 1, 0, 0);
		label.setAnchor(6);
		this.bottomGroup.add(label);
		this.numberField = new TextInputField2(this.screen, null, 3, 2, 54, 1, 1);
		this.inputField = new TextInputField2(this.screen, null, 1, 2, -1, 1, 1);
		this.numberField.setWrap(true, true);
		this.numberField.setMargins(0, 0, 0, 0);
		this.numberField.setAnchor(2);
		this.numberField.linkNeighbor(this.inputField);
		this.bottomGroup.add((Widget)this.numberField);
		this.inputField.setMargins(0, 0, 0, 0);
		this.inputField.setOverrideText("");
		this.bottomGroup.add((Widget)this.inputField);
		add(this.bottomGroup);
		this.numberField.addListener(this);
		// Both fields report to this form and to the screen, so the screen passed in must
		// implement SelectionListener or these casts fail.
		this.numberField.addListener((SelectionListener)this.screen);
		this.inputField.addListener(this);
		this.inputField.addListener((SelectionListener)this.screen);
		this.listener = listener;
		this.focusItem = this.inputField;
	}

	public final void restoreSelection()
	{

		try
		{
			if (false)
			{
				throw new IOException();
			}
			else
			{
				String mcc;
				int code;
				int match;
				// The reading is parsed as an integer and used as a calling code; when it matches
				// no country the selection is left unchanged.
				if ((mcc = DeviceInfo2.getMcc(1)) != null
					&& (match = CountryTable.indexOfCallingCode(code = (Integer.valueOf(mcc)).intValue())) != -1)
				{
					this.selectedIndex = match;
					this.updateFromSpec(true);
				}

				return;
			}
		}
		catch (IOException e)
		{
			AppUtils.logEntry(-7892083682207554357L, new Object[] { e });
		}
	}

	/**
	 * Rewrites the dial code from the current selection, empties the number, then refreshes limits
	 * and formatting.
	 */
	public final void clear()
	{
		this.updateFromSpec(true);
		this.inputField.clear();
		this.updateLayout();
	}

	public final Country getSpec() throws IOException
	{
		String current;
		// A lookup runs only when the text differs from the cached text; a failed lookup is cached
		// as null too, so repeated calls keep throwing until the text changes.
		if (AppUtils.stringsDiffer(current = this.numberField.editor.getContent(), this.lastText))
		{
			this.lastText = current;
			this.currentSpec = CountryTable.lookupExact(current);
		}

		if (this.currentSpec == null)
		{
			throw new NumberFormatException();
		}
		else
		{
			return this.currentSpec;
		}
	}

	public final String getFormattedInput() throws IOException
	{
		Country spec = this.getSpec();
		// The country's trunk prefix is removed before the length check, so the returned digits
		// are exactly what was validated.
		String raw = spec.stripTrunkPrefix(this.inputField.editor.getContent());
		if (!spec.hasValidLength(raw))
		{
			throw new NumberFormatException();
		}
		else
		{
			return raw;
		}
	}

	public final String getNumberText()
	{
		return this.numberField.editor.getContent();
	}

	public final String getInputText()
	{
		return this.inputField.editor.getContent();
	}

	public final void onSelect(TextInputField2 field, int events)
	{
		// Only events with bit 1 set are acted on.
		if ((events & 1) == 0)
		{
			return;
		}

		// Strips leading '-' and '0' from the dial code and leading '-' from the number; layout is
		// refreshed in this call only when nothing had to be stripped.
		if ((field == this.numberField && stripPrefix(field, "-0"))
			|| (field == this.inputField && stripPrefix(field, "-")))
		{
			updateLayout();
		}
	}

	private void updateFromSpec(boolean overwrite)
	{

		try
		{
			// Out-of-range indices return quietly, leaving the header and fields as they were.
			if (this.selectedIndex < 0 || this.selectedIndex >= CountryTable.count())
			{
				return;
			}

			Country spec = CountryTable.getCountry(this.selectedIndex);
			// For a country named Name with dial code 44 the header reads "Name (+44)".
			this.headerField.setText(new StringBuffer().append(spec.name).append(' ').append('(').append('+').append(spec.dialCode).append(')').toString());
			String code = Integer.toString(spec.dialCode);
			// Without overwrite only the header changes; returning here also keeps updateLayout,
			// which calls this with false, from recursing.
			if (!overwrite)
			{
				return;
			}

			// The limit is set to the code length before the text, so the full code fits.
			this.numberField.editor.setMaxSize(code.length());
			this.numberField.setText(code, true);
			this.updateLayout();
			return;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			AppUtils.logEntry(5945976579624537757L, new Object[] { e });
			return;
		}
		catch (NumberFormatException e)
		{
			return;
		}
		catch (IOException e)
		{
			AppUtils.logEntry(-7892083682207554357L, new Object[] { e });
		}
	}

	// Removes leading characters found in the given set; returns true only if none were removed
	private static boolean stripPrefix(TextInputField2 field, String item)
	{
		String content = field.editor.getContent();
		int removed = 0;
		int len = item.length();

		// After each removal i is reset to -1 so the whole set is checked again; with set "-0",
		// content "-0-12" loses one character per pass, three in all, leaving "12".
		for (int i = 0; i < len; ++i)
		{
			if (content.startsWith(item.substring(i, i + 1)))
			{
				content = content.substring(1);
				++removed;
				i = -1;
			}
		}

		if (removed == 0)
		{
			return true;
		}
		else
		{
			// The field itself is edited here; content was only a local copy used to count.
			field.delete(0, removed);
			return false;
		}
	}

	private void updateLayout()
	{
		// Limits used when no country matches: 14 for the number and 3 for the dial code.
		int inputMax = 14;
		int numberMax = 3;

		try
		{
			String current = this.inputField.editor.getContent();
			String codeText;
			Country match;
			// An exact country match fixes the dial-code limit at its current length and moves
			// focus to the number field.
			if ((match = CountryTable.lookupExact(codeText = this.numberField.editor.getContent())) != null)
			{
				numberMax = codeText.length();

				try
				{
					this.setFocusedChild(this.bottomGroup);
					this.bottomGroup.setFocusedChild(this.inputField);
				}
				catch (IllegalArgumentException e)
				{
					AppUtils.logEntry(7157011872894302798L, new Object[] { e });
				}

				match.hasValidLength(current);
				// The country gives the expected length for the current input; input already
				// longer than that is cleared entirely, not trimmed.
				inputMax = match.expectedLength(current);
				if (this.inputField.editor.size() > inputMax)
				{
					this.inputField.editor.delete(0, this.inputField.editor.size());
				}

				// A formatter is built only when none exists or the ISO code changed; if building
				// fails, the raw text is shown instead.
				if (this.formatter == null || !this.formatter.getIsoCode().equals(match.isoCode))
				{
					try
					{
						if (false)
						{
							throw new IOException();
						}

						this.formatter = NumberFormatter.forCountry(match);
					}
					catch (IOException e)
					{
						this.formatter = null;
					}
				}

				String content;
				Country matched;
				content = this.inputField.editor.getContent();
				// Only the displayed override text is formatted; the editor content that
				// getFormattedInput reads is not changed here.
				this.inputField.setOverrideText(this.formatter == null ? content : this.formatter.format(content));
				// The formatter may report a country for the digits; the selection follows it,
				// updating only the header.
				if ((matched = formatter.getCountry()) != null)
				{
					this.selectedIndex = matched.index;
					this.updateFromSpec(false);
				}
			}
			else
			{
				this.inputField.setOverrideText(current);
			}
		}
		catch (NumberFormatException e)
		{
		}
		catch (IOException e)
		{
			AppUtils.logEntry(-7892083682207554357L, new Object[] { new StringBuffer().append(e).toString() });
		}

		// The listener hears of every refresh, including one cut short by a NumberFormatException.
		if (this.listener != null)
		{
			this.listener.updateLayout();
		}

		// Limits are applied after the listener call and before revalidate, whichever branch ran.
		this.inputField.editor.setMaxSize(inputMax);
		this.numberField.editor.setMaxSize(numberMax);
		this.revalidate();
	}

	public final boolean handleCommand(MenuCommand command, Widget widget)
	{
		if (command == this.okCommand)
		{
			// On Asha devices the screen is re-sized to its own dimensions before the list screen
			// replaces it.
			if (PlatformDetector.ashaPlatform)
			{
				this.screen.sizeChanged(this.screen.getWidth(), this.screen.getHeight());
			}

			// The list opens at the current selection and issues selectCommand for picks.
			this.pendingDialog = new ChatSelectScreen(LangResources.getString(399), new CountryListModel(this.selectedIndex, this.selectCommand));
			this.pendingDialog.addItem(this.cancelCommand);
			this.pendingDialog.setListener(this);
			ChatSessionManager.getInstance().setScreenInternal(this.pendingDialog, true);
			return true;
		}
		else if (command == this.selectCommand)
		{
			if (this.pendingDialog == null)
			{
				long logId = 5702068198548556994L;
				Object[] logArgs = new Object[0];
				AppUtils.logEntry(logId, logArgs);
				return false;
			}
			else
			{
				ChatSelectScreen dialog;
				int index;
				// A negative list index means nothing is highlighted; the list stays open and the
				// command is reported as unhandled.
				if ((index = (dialog = this.pendingDialog).listView.getSelectedIndex()) < 0)
				{
					return false;
				}
				else
				{
					this.selectedIndex = index;
					// The list is dropped and the owning screen restored before updateFromSpec
					// rewrites the dial code.
					this.pendingDialog = null;
					ChatSessionManager.getInstance().setScreenInternal(this.screen, true);
					this.updateFromSpec(true);
					return true;
				}
			}
		}
		else if (command != this.cancelCommand)
		{
			return false;
		}
		else
		{
			this.pendingDialog = null;
			ChatSessionManager.getInstance().setScreenInternal(this.screen, true);
			return true;
		}
	}
}
