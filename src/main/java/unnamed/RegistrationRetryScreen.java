/*
 * Waiting screen that counts down to LicenseStore's trial end and offers a help page and a
 * cancel-style command. showNotify computes the remaining time and starts a RetryCountdownTask,
 * which calls back through the static accessors and shares the ticker timer. hideNotify cancels
 * that timer, so the countdown runs only while the screen is visible. When the time runs out,
 * refreshCountdown drops the timer and hands control to the client's startup flow.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

public final class RegistrationRetryScreen extends RegistrationScreen
{

	public RegistrationRetryScreen()
	{
		super(LangResources.getString(0x7a));
		helpLink = new MenuCommand(LangResources.getString(0x79), MenuCommand.PRIORITY_8, 0);
		tooManyLink = new MenuCommand(hasSavedAccountCopy ? LangResources.getString(0x59) : LangResources.getString(0x6f), MenuCommand.PRIORITY_14, 0);
		ticker = null;
		compactLayout = isWideScreen();
		// The inherited phone number and country code must be set before construction, or it
		// throws.
		if (phoneNumber == null || countryCode == -1)
		{
			throw new IllegalArgumentException("phone number or cc not set");
		} else
		{
			countdownText = new LinkTextItem(null, TextUtils2.smallPlainFont, 0x343534);
			countdownText.setMargins(compactLayout ? 10 : 4, 0, 0, 0);
			countdownText.setDefaultIndent(12);
			timer.add(countdownText);
			addItem(helpLink);
			addItem(tooManyLink);
			return;
		}
	}

	/**
	 * Returns the milliseconds left, or 0 after ending the wait. Callers keep counting down only
	 * on a positive result.
	 */
	private long refreshCountdown()
	{
		long l;
		long l1;
		if ((l1 = (l = LicenseStore.getTrialEnd()) - System.currentTimeMillis()) <= 0L)
		{
			if (ticker != null)
			{
				ticker.cancel();
			}
			ticker = null;
			client.startupScreenflow();
			return 0L;
		}
		boolean flag = LicenseStore.getTrialSlot() == 2;
		// The message wording depends on whether trial slot 2 is set. The span is rounded with the
		// same step the timer ticks on.
		String s = LangResources.getStringWithArg(flag ? 0x7b : 0x7c, TimeFormatter2.formatSpan(l1, false, true, chooseStep(l1)));
		countdownText.setText(s);
		requestLayout();
		return l1;
	}

	/**
	 * Picks the step: 86,400,000 ms (24 h) when a day or more remains, 3,600,000 ms (1 h) below a
	 * day, and 60,000 ms (1 min) below an hour. For example, 5 hours left gives 1-hour steps.
	 */
	private static long chooseStep(long l)
	{
		long l1 = 0x5265c00L;
		if (l < 0x5265c00L)
		{
			l1 = 0x36ee80L;
		}
		if (l < l1)
		{
			l1 = 60000L;
		}
		return l1;
	}

	public void showNotify()
	{
		long l;
		// Runs on each show, since hideNotify throws the previous timer away.
		if ((l = refreshCountdown()) > 0L)
		{
			(new RetryCountdownTask(this, l)).schedule(l);
		}
	}

	public void hideNotify()
	{
		// Cancelling the shared timer also stops any RetryCountdownTask scheduled on it.
		if (ticker != null)
		{
			ticker.cancel();
			ticker = null;
		}
	}

	public boolean handleCommand(MenuCommand basemenuitem, Widget inputevent)
	{
		boolean flag = super.handleCommand(basemenuitem, inputevent);
		if (basemenuitem == tooManyLink)
		{
			client._display.showAlertFrom(new FailureAlert(this, "too-many"), this);
			return true;
		}
		if (basemenuitem == helpLink)
		{
			try
			{
				String s = "https://www.chat-help.example/faq/link/verification.php?platform=s40";
				String s1;
				// Adds the first two locale characters as the language and characters 3–5 as the
				// country; for example, "en-US" adds lg=en and lc=US.
				if ((s1 = System.getProperty("microedition.locale")) != null && s1.length() >= 2)
				{
					s = (new StringBuffer()).append(s).append("&lg=").append(s1.substring(0, 2)).toString();
				}
				if (s1 != null && s1.length() >= 5)
				{
					s = (new StringBuffer()).append(s).append("&lc=").append(s1.substring(3, 5)).toString();
				}
				client.platformRequest(s);
			}
			catch (Throwable throwable)
			{
				AppUtils.logEntry(-6653763852763898673L, new Object[] {throwable});
				Dialogs.showAlert(LangResources.getStringWithArg(0x7d, "https://www.chat-help.example/faq/link/verification.php?platform=s40"), -2, AlertType.ERROR, this);
			}
			return true;
		} else
		{
			return flag;
		}
	}

	/**
	 * Static accessors give RetryCountdownTask access to this screen's private step logic, timer
	 * and countdown.
	 */
	static long stepFor(long l)
	{
		return chooseStep(l);
	}

	static SafeTimer getTicker(RegistrationRetryScreen registrationretryscreen)
	{
		return registrationretryscreen.ticker;
	}

	static SafeTimer setTicker(RegistrationRetryScreen registrationretryscreen, SafeTimer safetimer)
	{
		registrationretryscreen.ticker = safetimer;
		return safetimer;
	}

	static long updateCountdown(RegistrationRetryScreen registrationretryscreen)
	{
		return registrationretryscreen.refreshCountdown();
	}

	private LinkTextItem countdownText;
	private final boolean compactLayout;
	private final MenuCommand helpLink;
	private final MenuCommand tooManyLink;
	private SafeTimer ticker;

}
