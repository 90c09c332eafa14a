/*
 * Screen for typing a fixed-length code and sending it to the server, with commands to request a
 * voice call, start over, get help or cancel. The constructor builds the layout: a title, a line
 * with userKey, status text, and a panel holding an icon and the code field. When the field fills
 * up, submitCode shows WaitAlert and starts the request. Server replies come back through
 * onRequestDone and onRequestError, which handle retry delays and restarts and pass every other
 * reply to RegistrationScreen. PrivacyStore key 0x24 holds a retry timestamp: saveRetryTime writes
 * it and a "code"/"sent" reply removes it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStoreException;

public final class CodeEntryScreen extends RegistrationScreen
	implements SelectionListener
{

	public CodeEntryScreen()
	{
		super(LangResources.getString(0x81));
		compactLayout = isWideScreen();
		inputWidth = 90;
		iconWidth = 45;
		iconHeight = 29;
		alertScreen = new WaitAlert(this);
		// The cancel label depends on the inherited hasSavedAccountCopy, so an earlier screen must
		// set that flag before this one is built.
		cancelItem = new MenuCommand(hasSavedAccountCopy ? LangResources.getString(0x59) : LangResources.getString(0x6f), MenuCommand.PRIORITY_14, 0);
		voiceCallItem = new MenuCommand(LangResources.getString(0x7e), MenuCommand.PRIORITY_11, 1);
		startOverItem = new MenuCommand(LangResources.getString(0x7f), MenuCommand.PRIORITY_11, 0);
		helpItem = new MenuCommand(LangResources.getString(0x80), MenuCommand.PRIORITY_12, 0);
		submitItem = new MenuCommand(LangResources.getString(0x51), MenuCommand.PRIORITY_10, 0);
		// The inherited phoneNumber and countryCode must already be set. The check comes after the
		// commands are built, so a failure still throws before any widget exists.
		if (phoneNumber == null || countryCode == -1)
		{
			throw new IllegalArgumentException("phone number or cc not set");
		}
		// The field is limited to codeLength characters. onSelect treats reaching that limit as
		// the signal to submit.
		codeField = new TextInputField2(this, null, codeLength, 2, inputWidth, 1, 1, false);
		codeField.addListener((SelectionListener) this);
		LinkTextItem textlabel;
		(textlabel = new LinkTextItem(LangResources.getString(0x82), titleFont)).setMargins(compactLayout ? 15 : 10, 0, 0, 0);
		timer.add(textlabel);
		// In right-to-left languages a U+200E left-to-right mark goes before userKey, so the value
		// keeps its left-to-right order inside the surrounding text.
		LinkTextItem textlabel1;
		(textlabel1 = new LinkTextItem(LangResources.getStringWithArg(0x83, DeviceInfo2.isRtlLanguage() ? (new StringBuffer()).append("\u200e").append(userKey).toString() : userKey), labelFont)).setMargins(compactLayout ? 10 : 4, 0, 0, 0);
		timer.add(textlabel1);
		if (DeviceInfo2.isRtlLanguage())
		{
			textlabel.setAnchor(24);
			textlabel1.setAnchor(24);
		}
		statusText = new LinkTextItem(null, labelFont);
		timer.add(statusText);
		statusPanel = new Container(0L, false);
		// In the wide layout the panel is offset by the negative of the container's side margins.
		// The compact layout uses a fixed small margin instead.
		if (!compactLayout)
		{
			statusPanel.setMargins(0, -timer.getMarginRight2(), 0, -timer.getMarginLeft2());
			statusPanel.setAnchor(3);
		} else
		{
			statusPanel.setMargins(0, 0, 0, 6);
			statusPanel.setAnchor(6);
		}
		ImageItem imageitem;
		(imageitem = new ImageItem(voiceArrowIcon, 45, 29)).setMargins(5, 0, 0, 0);
		statusPanel.add(imageitem);
		// The extra 45 on the non-compact side equals the icon width.
		codeField.setMargins(0, 12 + (compactLayout ? 0 : 45), 0, 12);
		statusPanel.add((Widget) codeField);
		// When skipCodeEntry is set, the panel, focus, prompt and start-over command are left out
		// until requestVoiceCall adds them. The flag is cleared at the end, so only one
		// construction is affected.
		if (!skipCodeEntry)
		{
			timer.add(statusPanel);
			setFocus2(codeField);
			statusText.setText(LangResources.getString(0x84));
			addItem(startOverItem);
		}
		if (hasPendingState)
		{
			addItem(helpItem);
		}
		addItem(cancelItem);
		addItem(voiceCallItem);
		skipCodeEntry = false;
		requestLayout();
	}

	/**
	 * Starts a voice request only if no task is running. The indexOfChild check makes sure the
	 * skipped input panel is added at most once, however often this is called.
	 */
	private void requestVoiceCall()
	{
		if (!isTaskRunning())
		{
			client._display.showAlertFrom(alertScreen, this);
			ensurePendingMessage("user-call");
			startRequestWith("voice");
		}
		if (timer.indexOfChild(statusPanel) == -1)
		{
			timer.add(statusPanel);
			statusText.setText(LangResources.getString(0x84));
			addItem(startOverItem);
		}
		setFocus2(codeField);
		requestLayout();
	}

	/**
	 * Stores (now in seconds + i) as milliseconds, plus 3. For example, i = 60 at a clock of 1,000
	 * s gives 3 + 1,060 × 1,000 = 1,060,003. A store failure is only logged.
	 */
	private static void saveRetryTime(int i)
	{
		long l;
		l = 3L + (System.currentTimeMillis() / 1000L + (long) i) * 1000L;
		AppUtils.logEntry(1062847240154545140L, new Object[] {(new StringBuffer()).append(i).toString()});
		try
		{
			PrivacyStore.setLong(0x24, l);
			return;
		}
		catch (RecordStoreException recordstoreexception)
		{
			AppUtils.logEntry(3906282033854633484L, new Object[] {recordstoreexception});
		}
	}

	/**
	 * On success the startup flow takes over and this method returns. Only a store failure reaches
	 * the error message and the rememberState call with 5.
	 */
	private void restartRegistration()
	{
		try
		{
			PrivacyStore.set(4, 4);
			client.startupScreenflow();
			return;
		}
		catch (RecordStoreException recordstoreexception)
		{
			AppUtils.logEntry(5220421747026442919L, new Object[] {recordstoreexception});
			showMessage(LangResources.getString(0x62));
		}
		rememberState(countryCode, phoneNumber, 5);
	}

	public void onReset()
	{
		if (isTaskRunning())
		{
			cancelTask();
		}
	}

	/**
	 * Each remembered state also adds the help command to the menu before the base class records
	 * it.
	 */
	protected void rememberState(int i, String s, int j)
	{
		addItem(helpItem);
		super.rememberState(i, s, j);
	}

	/**
	 * A missing or non-numeric retry_after leaves i at -1, and the retry-time branches below
	 * require i != -1.
	 */
	public void onRequestDone(ServerRequest apirequest)
	{
		String s = "status";
		String s1 = apirequest.getValue(s, "");
		s = "reason";
		String s2 = apirequest.getValue(s, "");
		s = "retry_after";
		String s3 = apirequest.getValue(s, "");
		int i = -1;
		if (s3.length() != 0)
		{
			try
			{
				i = Integer.parseInt(s3);
			}
			catch (NumberFormatException numberformatexception)
			{
				AppUtils.logEntry(-1736187857181948749L, new Object[] {(new StringBuffer()).append(apirequest.tag).toString(), (new StringBuffer()).append(s1).toString(), (new StringBuffer()).append(s2).toString(), (new StringBuffer()).append(s3).toString()});
			}
		}
		if (apirequest.tag.equals("register"))
		{
			String s4;
			// This special handling runs only for a failed register request while LicenseStore
			// holds no server URL (null or empty). Otherwise the reply goes to the base class.
			if (s1.equals("fail") && ((s4 = LicenseStore.getServerUrl()) == null || s4.length() == 0))
			{
				if (s2.equals("mismatch") && i != -1)
				{
					saveRetryTime(i);
					codeField.editor.setContent("");
					// After the field is cleared, calling onSelect with bit 1 removes the submit
					// command. The wait message is then built from i; for example, 90 formats
					// 90,000 ms.
					rememberState(apirequest.mcc, apirequest.inputValue, 7);
					onSelect(codeField, 1);
					showMessage(LangResources.getStringWithArg(0x85, TimeFormatter2.formatSeconds((long) i * 1000L)));
					return;
				}
				if (s2.equals("missing") || s2.equals("stale"))
				{
					showMessage(LangResources.getString(0x86));
					return;
				}
				// guessed_too_fast only stores the retry time and then falls through to the base
				// handler.
				if (s2.equals("guessed_too_fast") && i != -1)
				{
					saveRetryTime(i);
				}
			}
		} else
		if (apirequest.tag.equals("code") && s1.equals("sent"))
		{
			// Once the code has been sent, the stored retry time is cleared and this screen is
			// shown again. A failed removal is only logged.
			try
			{
				PrivacyStore.remove(0x24);
			}
			catch (RecordStoreException recordstoreexception)
			{
				AppUtils.logEntry(1315476836587259273L, new Object[] {recordstoreexception});
			}
			ChatSessionManager.getInstance().setScreen(this);
			return;
		}
		super.onRequestDone(apirequest);
	}

	/**
	 * A blocked reason, an exhausted attempt limit, or a bad or missing cc/in parameter on a code
	 * request restarts registration with message s. Everything else goes to the base class.
	 */
	public void onRequestError(ServerRequest apirequest, String s, Throwable throwable)
	{
		AppUtils.logEntry(-2854072703587428450L, new Object[] {(new StringBuffer()).append(apirequest.tag).toString(), throwable});
		String s1 = "status";
		String s2 = apirequest.getValue(s1, "");
		String s3 = "reason";
		String s4;
		if ((s4 = apirequest.getValue(s3, "")).equals("blocked"))
		{
			restartWithMessage(s);
			return;
		}
		if (s2.equals("fail") && (s4.equals("too_many_all_methods") || s4.equals("too_many_guesses")))
		{
			restartWithMessage(s);
			return;
		}
		if (apirequest.tag.equals("code") && s2.equals("fail") && (s4.equals("bad_param") || s4.equals("missing_param")))
		{
			String s5 = "param";
			String s6;
			if ((s6 = apirequest.getValue(s5, "")).equals("cc") || s6.equals("in"))
			{
				restartWithMessage(s);
				return;
			}
		}
		super.onRequestError(apirequest, s, throwable);
	}

	/**
	 * Reacts only to the field's own events with bit 1 set, and always forwards to the base class
	 * afterwards. A single leading '-' is removed before the length is checked.
	 */
	public void onSelect(TextInputField2 textfield, int i)
	{
		if (textfield == codeField && (i & 1) != 0)
		{
			if (codeField.editor.size() > 0 && codeField.editor.getContent().charAt(0) == '-')
			{
				codeField.editor.delete(0, 1);
			}
			if (codeField.editor.size() == codeField.editor.getMaxSize())
			{
				codeField.addCommand(submitItem);
				submitCode();
			} else
			{
				codeField.removeCommand(submitItem);
			}
		}
		super.onSelect(textfield, i);
	}

	/**
	 * The base handler always runs first. Its result is returned only for commands this screen
	 * does not recognise; every known command returns true.
	 */
	public boolean handleCommand(MenuCommand basemenuitem, Widget inputevent)
	{
		boolean flag = super.handleCommand(basemenuitem, inputevent);
		if (basemenuitem == voiceCallItem)
		{
			requestVoiceCall();
		} else
		if (basemenuitem == startOverItem)
		{
			restartRegistration();
		} else
		if (basemenuitem == submitItem)
		{
			submitCode();
		} else
		if (basemenuitem == cancelItem)
		{
			client._display.showAlertFrom(new FailureAlert(this, "voice"), this);
		} else
		{
			if (basemenuitem == helpItem)
			{
				SupportScreen.show(this, attemptCount);
				return true;
			}
			return flag;
		}
		return true;
	}

	/**
	 * While LicenseStore's trial end is still in the future, no request is sent and the remaining
	 * time is shown instead; for example, 30,000 ms left formats as 30 seconds.
	 */
	private void submitCode()
	{
		long l;
		if ((l = LicenseStore.getTrialEnd() - System.currentTimeMillis()) > 0L)
		{
			showMessage(LangResources.getStringWithArg(0x64, TimeFormatter2.formatSeconds(l)));
			return;
		}
		client._display.showAlertFrom(alertScreen, this);
		String s = codeField.editor.getContent();
		ensurePendingMessage("user-code-entry");
		startCodeRequest(s);
	}

	private final boolean compactLayout;
	private final int inputWidth;
	private final int iconWidth;
	private final int iconHeight;
	private TextInputField2 codeField;
	private Container statusPanel;
	private LinkTextItem statusText;
	private WaitAlert alertScreen;
	private static ImageSprite voiceArrowIcon = new ImageSprite("/565-voice-arrow.png");
	private static int codeLength = 6;
	private static Font labelFont = TextUtils2.smallPlainFont;
	private static Font titleFont = TextUtils2.plainFont;
	/**
	 * Public and static, so another screen can set it before constructing this one. The
	 * constructor resets it.
	 */
	public static boolean skipCodeEntry;
	private final MenuCommand cancelItem;
	private final MenuCommand voiceCallItem;
	private final MenuCommand startOverItem;
	private final MenuCommand helpItem;
	private final MenuCommand submitItem;

}
