package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * The first step of the registration: the phone number, as the country
 * (chosen from the country list or by its calling code) and the number. The
 * number form refuses a number of the wrong length for the country with the
 * messages of {@link InfoScreen#numberMessage}. "Next" keeps the number and asks the server whether it
 * has an account for this device; if not, it asks the background MIDlet to
 * watch the incoming SMS and the server to send the code by SMS; the code
 * screen shows once the background's wait is over.
 */
public final class SmsVerifyScreen extends RegistrationScreen implements UpdateListener {
	private final MenuCommand nextCommand = new MenuCommand(LangResources.getString(149), MenuCommand.PRIORITY_8, 0);
	private final MenuCommand exitCommand = new MenuCommand(LangResources.getString(142), MenuCommand.PRIORITY_15, 0);
	private final CodecSettingsForm form;
	// "Waiting for the SMS..." while the background waits for it
	private final LinkTextItem status;
	// the time the SMS wait was asked for, which names it in the background's answers
	private long requestTime = 0L;

	public SmsVerifyScreen() {
		super(LangResources.getString(122));
		LinkTextItem label = new LinkTextItem(LangResources.getString(488), defaultFont);
		label.setMargins(0, 10, 0, 0);
		timer.add(label);
		form = new CodecSettingsForm(this, this, true);
		form.restoreSelection();
		if (countryCode > 0 && phoneNumber != null && phoneNumber.length() > 0) {
			form.numberField.setText(Integer.toString(countryCode), true);
			((TextInputField2) form.focusItem).setContent(phoneNumber);
			form.onSelect((TextInputField2) form.focusItem, 1);
		}
		timer.add(form);
		status = new LinkTextItem(null, defaultFont);
		timer.add(status);
		addItem(nextCommand);
		addItem(exitCommand);
		setFocus2(form.focusItem);
		requestLayout();
	}

	public void updateLayout() {
		requestLayout();
	}

	public final boolean handleCommand(MenuCommand command, Widget source) {
		boolean handled = super.handleCommand(command, source);
		if (command == nextCommand) {
			submit();
			return true;
		}
		if (command == exitCommand) {
			client.hide();
			return true;
		}
		return handled;
	}

	/** Takes the country of the form and the number without its trunk prefix. */
	private void submit() {
		int cc;
		String number;
		try {
			Country country = form.getSpec();
			int message = InfoScreen.numberMessage(country, form.getInputText());
			if (message != -1) {
				showMessage(LangResources.getString(message));
				return;
			}
			cc = country.dialCode;
			number = form.getFormattedInput();
		}
		catch (NumberFormatException e) {
			showMessage(LangResources.getString(97));
			return;
		}
		catch (IOException e) {
			AppUtils.logEntry(-7892083682207554357L, new Object[] { e });
			showMessage(LangResources.getString(199));
			return;
		}
		try {
			storeKeyValue(cc, number);
			saveNetworkType();
		}
		catch (RecordStoreException e) {
			AppUtils.logEntry(-2201905611732549834L, new Object[] { e });
			showMessage(LangResources.getString(98));
			return;
		}
		// the screen of the stored number asks whether it has an account here, then for the code
		SmsVerifyScreen next = new SmsVerifyScreen();
		ChatSessionManager.getInstance().setScreen(next);
		next.startRequest(cc, number);
	}

	/**
	 * A number without an account on this device ("exist" fails as
	 * incorrect) asks for the code by SMS, and this screen waits for it.
	 */
	public void onRequestDone(ServerRequest request) {
		super.onRequestDone(request);
		if (request.tag.equals("exist") && request.getValue("status", "").equals("fail") && request.getValue("reason", "").equals("incorrect")) {
			requestTime = System.currentTimeMillis();
			ChatSessionManager.sendReceipt(requestTime, true);
			startRequestWith("sms");
		}
	}

	/**
	 * The background MIDlet's word on the SMS wait asked for at time: whether
	 * it is listening, and since when. A wait of this screen's request that
	 * is over leaves the code that came, if any, in setting 27, and the code
	 * screen submits it.
	 */
	public final void onSyncResult(long time, boolean waiting, long startTime) {
		AppUtils.logEntry(-8745905185307717150L, new Object[] { new StringBuffer().append(waiting).toString() });
		if (time == 0L || time != requestTime) {
			return;
		}
		if (waiting) {
			status.setText(LangResources.getString(0x84));
			requestLayout();
			return;
		}
		requestTime = 0L;
		// the background wrote the code into the shared store: read it again
		PrivacyStore.init();
		CodeEntryScreen next = new CodeEntryScreen();
		ChatSessionManager.getInstance().setScreen(next);
		next.resumeFromStore();
	}
}
