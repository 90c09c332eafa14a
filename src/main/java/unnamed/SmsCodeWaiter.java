/*
 * Background thread that waits, within waitLimit of its start time, for an SMS carrying a code
 * through SmsConnection. run connects, reports to SessionTimer, then waits on this object until
 * stopWaiting signals it or the time is nearly up. On timeout it stops the owner's timer and marks
 * the owner pending, but only if this waiter is still the owner's session. onSmsReceived, called
 * by the connection, extracts the digits, stores them in PrivacyStore, stops SessionTimer, calls
 * launchFG, and then stops waiting.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

final class SmsCodeWaiter extends Thread implements SmsConnectionListener
{

	public SmsCodeWaiter(SessionTimer timer, long time, long limit)
	{
		owner = timer;
		connector = new SmsConnection(this);
		running = false;
		stopped = false;
		stopRequested = false;
		received = false;
		sessionId = time;
		waitLimit = limit;
		startMillis = System.currentTimeMillis();
	}

	/**
	 * The argument is ignored; any call sets the flag.
	 */
	public synchronized void markReceived(boolean flag)
	{
		received = true;
	}

	public synchronized boolean isReceived()
	{
		return received;
	}

	/**
	 * stopRequested is set before closing, so a connect failure caused by this close is not logged
	 * by run. Only a successful close wakes the waiting thread; an IOException marks the waiter
	 * stopped without notifying.
	 */
	public void stopWaiting()
	{
		stopRequested = true;
		try
		{
			if (connector.close())
			{
				AppUtils.logEntry(291891203278054111L, new Object[0]);
				stopped = true;
				synchronized (this)
				{
					notifyAll();
				}
			} else
			{
				AppUtils.logEntry(-8294500745284500475L, new Object[0]);
			}
		}
		catch (IOException ioexception)
		{
			AppUtils.logEntry(-29831141289714376L, new Object[] {ioexception});
			stopped = true;
		}
	}

	/**
	 * True as soon as a stop is requested, even if the connection has not yet closed.
	 */
	public boolean isFinished()
	{
		return stopped || stopRequested;
	}

	public void run()
	{
		try
		{
			connector.connect();
		}
		catch (IOException ioexception)
		{
			if (!stopRequested)
			{
				AppUtils.logEntry(4275583511137178489L, new Object[] {ioexception});
			}
		}
		// A stop that arrived during connect ends the thread here, before SessionTimer is told
		// anything.
		if (stopRequested)
		{
			stopped = true;
			try
			{
				connector.close();
				AppUtils.logEntry(291891203278054111L, new Object[0]);
			}
			catch (IOException ioexception1)
			{
				AppUtils.logEntry(-29831141289714376L, new Object[] {ioexception1});
			}
			return;
		}
		long time;
		// sessionId is read under the lock because setSessionId may change it from another thread.
		synchronized (this)
		{
			running = true;
			time = sessionId;
		}
		SessionTimer.sendTimerUpdate(time, true, time);
		try
		{
			synchronized (this)
			{
				long remaining;
				// The condition is rechecked after every wake-up. The loop ends when the waiter is
				// stopped, when 5 s or less remain, or when the remaining time exceeds waitLimit
				// (the clock is earlier than startMillis). For example, with a 120,000 ms limit
				// and 30 s gone, it waits up to 90,000 ms.
				while (!stopped && (remaining = (startMillis + waitLimit) - System.currentTimeMillis()) > 5000L && remaining <= waitLimit)
				{
					AppUtils.logEntry(-6159464057868027161L, new Object[] {(new StringBuffer()).append(remaining / 1000L).toString()});
					wait(remaining);
				}
			}
			if (stopped)
			{
				AppUtils.logEntry(-4345811957905818706L, new Object[0]);
				return;
			}
			AppUtils.logEntry(-607576903818712956L, new Object[0]);
			// Holding the owner's lock makes the still-current check and the timer stop a single
			// step against other session changes.
			synchronized (owner)
			{
				if (SessionTimer.getSession(owner) == this)
				{
					owner.stopTimer();
					SessionTimer.markPending(owner, true);
				}
			}
			// A stop can arrive while the owner is being updated; stopWaiting is then skipped.
			if (stopped)
			{
				return;
			}
			stopWaiting();
		}
		catch (InterruptedException interruptedexception)
		{
			AppUtils.logEntry(6358418396491566540L, new Object[0]);
		}
	}

	public void logMessage(String s)
	{
		AppUtils.logEntry(161229098948807817L, new Object[] {(new StringBuffer()).append(s).toString()});
	}

	public void logBegin()
	{
		AppUtils.logEntry(6669642826848229663L, new Object[0]);
	}

	public void logValue(int i)
	{
		AppUtils.logEntry(4817816648535062318L, new Object[] {(new StringBuffer()).append(i).toString()});
	}

	public void logEnd()
	{
		AppUtils.logEntry(217681021453850817L, new Object[0]);
	}

	public void onSmsReceived(String text, long id)
	{
		if (text == null)
		{
			return;
		}
		AppUtils.logEntry(3354497012267402869L, new Object[0]);
		int prefixAt;
		if ((prefixAt = text.indexOf("Chatline")) < 0)
		{
			AppUtils.logEntry(-1717899152425308752L, new Object[0]);
			return;
		}
		// The code must start after the last space, at least 8 characters after the marker begins
		// (the marker's length), and with a digit.
		int codeAt = text.lastIndexOf(' ') + 1;
		if (codeAt < prefixAt + 8 || codeAt >= text.length() || !Character.isDigit(text.charAt(codeAt)))
		{
			AppUtils.logEntry(7479842926580101313L, new Object[0]);
			return;
		}
		// collect the digits after the last space, skipping spaces and dashes
		String code = "";
		char c;
		// For example, a tail of "123-456" gives "123456". Any character other than a digit, space
		// or dash ends the scan.
		for (int k = codeAt; k < text.length(); k++)
		{
			if (Character.isDigit(c = text.charAt(k)))
			{
				code = (new StringBuffer()).append(code).append(c).toString();
				continue;
			}
			if (c != ' ' && c != '-')
			{
				break;
			}
		}

		if (code.length() == 0)
		{
			AppUtils.logEntry(-1889940029205994337L, new Object[0]);
			return;
		}
		// The message is marked handled as soon as a code is found, even if storing it fails
		// afterwards.
		connector.markHandled(id);
		AppUtils.logEntry(-7650843434625681523L, new Object[0]);
		try
		{
			PrivacyStore.setString(27, code);
			SessionTimer.sendTimerStop();
			MainController.getInstance().launchFG(null, null);
		}
		catch (RecordStoreException re)
		{
			AppUtils.logEntry(-4365737159793397937L, new Object[] {re});
		}
		// The thread pauses 2 s before closing the connection, whether or not the store succeeded.
		AppUtils.sleepMs(2000L);
		stopWaiting();
		return;
	}

	static long getWaitLimit(SmsCodeWaiter smscodewaiter)
	{
		return smscodewaiter.waitLimit;
	}

	static boolean isRunning(SmsCodeWaiter smscodewaiter)
	{
		return smscodewaiter.running;
	}

	static long getSessionId(SmsCodeWaiter smscodewaiter)
	{
		return smscodewaiter.sessionId;
	}

	static long setSessionId(SmsCodeWaiter smscodewaiter, long l)
	{
		smscodewaiter.sessionId = l;
		return l;
	}

	/**
	 * startMillis sets the start of the window that run's wait loop measures remaining time from.
	 */
	static long setStartMillis(SmsCodeWaiter smscodewaiter, long l)
	{
		smscodewaiter.startMillis = l;
		return l;
	}

	private final SessionTimer owner;
	private final SmsConnection connector;
	private long sessionId;
	private long waitLimit;
	private long startMillis;
	private boolean running;
	private boolean stopped;
	private boolean stopRequested;
	private boolean received;
}
