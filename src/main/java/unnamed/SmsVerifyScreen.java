package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * The first step of the registration: the phone number, as the country code
 * and the number. "Next" keeps the number and asks the server whether it
 * has an account for this device; if not, it asks the background MIDlet to
 * watch the incoming SMS and the server to send the code by SMS; the code
 * screen shows once the background's wait is over.
 */
public final class SmsVerifyScreen extends RegistrationScreen {
	private final MenuCommand nextCommand = new MenuCommand(LangResources.getString(149), MenuCommand.PRIORITY_8, 0);
	private final MenuCommand exitCommand = new MenuCommand(LangResources.getString(142), MenuCommand.PRIORITY_15, 0);
	private final TextInputField2 numberField;
	// the time the SMS wait was asked for, which names it in the background's answers
	private long requestTime = 0L;

	public SmsVerifyScreen() {
		super(LangResources.getString(122));
		LinkTextItem label = new LinkTextItem(LangResources.getString(488), defaultFont);
		label.setMargins(0, 10, 0, 0);
		timer.add(label);
		numberField = new TextInputField2(this, null, 20, 0, -1, 1, 1);
		numberField.setHint(LangResources.getString(489), 10264998);
		numberField.setMargins(0, 7, 0, 7);
		if (countryCode > 0 && phoneNumber != null && phoneNumber.length() > 0) {
			numberField.setContent(new StringBuffer().append('+').append(countryCode).append(' ').append(phoneNumber).toString());
		}
		timer.add((Widget) numberField);
		addItem(nextCommand);
		addItem(exitCommand);
		setFocus2(numberField);
		requestLayout();
	}

	public final boolean handleCommand(MenuCommand command, Widget source) {
		boolean handled = super.handleCommand(command, source);
		if (command == nextCommand) {
			submit(numberField.editor.getContent());
			return true;
		}
		if (command == exitCommand) {
			client.hide();
			return true;
		}
		return handled;
	}

	/** Takes "+CC NUMBER": the country code, a space, then the number. */
	private void submit(String text) {
		text = text.trim();
		if (text.startsWith("+")) {
			text = text.substring(1);
		}
		int split = text.indexOf(' ');
		int cc = -1;
		String number = null;
		if (split > 0) {
			cc = AppUtils.parseIntSafe(text.substring(0, split), -1);
			number = digitsOf(text.substring(split + 1));
		}
		if (cc <= 0 || cc > 999 || number == null || number.length() < 3) {
			showMessage(LangResources.getString(97));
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

	private static String digitsOf(String text) {
		StringBuffer digits = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				digits.append(c);
			} else if (c != ' ' && c != '-') {
				return null;
			}
		}
		return digits.toString();
	}

	/**
	 * The background MIDlet's word on the SMS wait asked for at time: whether
	 * it is listening, and since when. A wait of this screen's request that
	 * is over leaves the code that came, if any, in setting 27, and the code
	 * screen submits it.
	 */
	public final void onSyncResult(long time, boolean waiting, long startTime) {
		AppUtils.logEntry(-8745905185307717150L, new Object[] { new StringBuffer().append(waiting).toString() });
		if (time == 0L || time != requestTime || waiting) {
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
