/*
 * Timer task that refreshes a RegistrationRetryScreen countdown at a fixed period chosen from the
 * remaining time, and hands over to a new task when the time left gets short.
 */
package unnamed;

final class RetryCountdownTask extends SafeTimerTask
{

	RetryCountdownTask(RegistrationRetryScreen registrationretryscreen, long l)
	{
		super("reg retry after", 1);
		owner = registrationretryscreen;
		period = RegistrationRetryScreen.stepFor(l);
	}

	public void schedule(long l)
	{
		if (l <= 0L)
		{
			return;
		}
		// Below one period, it fires once when the time is up. Otherwise it waits min(period, l −
		// period); for example, 3 h left with a 1 h period first fires after 1 h.
		long l1 = l >= period ? Math.min(period, l - period) : l;
		AppUtils.logEntry(6675611848985601673L, new Object[] {(new StringBuffer()).append(period / 1000L).toString(), (new StringBuffer()).append(l1 / 1000L).toString()});
		// The timer lives on the screen, so a replacement task reuses it instead of starting
		// another thread.
		if (RegistrationRetryScreen.getTicker(owner) == null)
		{
			RegistrationRetryScreen.setTicker(owner, new SafeTimer((new StringBuffer()).append(getClass()).append(" ui").toString(), 1));
		}
		RegistrationRetryScreen.getTicker(owner).scheduleAtFixedRate(this, l1, period);
	}

	public void execute()
	{
		long l;
		// When less than two periods remain, this task stops and a new one picks a step for the
		// time left. A zero result means the screen has already ended the wait.
		if ((l = RegistrationRetryScreen.updateCountdown(owner)) < 2L * period)
		{
			cancel();
			if (l > 0L)
			{
				(new RetryCountdownTask(owner, l)).schedule(l);
			}
		}
	}

	private long period;
	private final RegistrationRetryScreen owner;
}
