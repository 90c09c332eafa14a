/*
 * Holds one shared value that threads read, replace and wait on under the object's lock. Every
 * replacement goes through exchange, which wakes all waiters. waitFor, waitWhile and set block in
 * awaitState until AppUtils.notEquals(o, value) matches the expected flag, or until the timeout
 * passes. getBoolean and isSet treat any value other than Boolean.FALSE, null included, as set.
 */
package unnamed;

public final class Mailbox
{
	private volatile Object value;

	public Mailbox(Object value)
	{
		this.value = value;
	}

	public final synchronized Object get()
	{
		return value;
	}

	public final boolean getBoolean()
	{
		return !Boolean.FALSE.equals(get());
	}

	public final Object peek()
	{
		return value;
	}

	public final boolean isSet()
	{
		return !Boolean.FALSE.equals(value);
	}

	public final synchronized Object exchange(Object newVal)
	{
		Object old = value;
		value = newVal;
		notifyAll();
		return old;
	}

	/**
	 * Puts the value in and wakes the waiters; when timeout is above 0, then waits
	 * up to timeout ms for a taker to change it.
	 */
	public final synchronized void set(Object newVal, long timeout)
	{
		exchange(newVal);
		if(timeout > 0L)
			awaitState(newVal, timeout, true);
	}

	public final boolean waitFor(Object o, long timeout)
	{
		return !AppUtils.notEquals(awaitState(o, timeout, false), o);
	}

	public final Object waitWhile(Object o, long timeout)
	{
		return awaitState(o, timeout, true);
	}

	private synchronized Object awaitState(Object o, long timeout, boolean expected)
	{
		try
		{
			long start = System.currentTimeMillis();
			while(AppUtils.notEquals(o, value) != expected)
			{
				if(timeout != 0L)
				{
					long remaining;
					// A timeout of 0 waits without limit. Otherwise, once 10 ms or less remain,
					// the current value is returned; for example, with timeout 100 and 95 ms
					// elapsed, 5 ms remain, so it returns without waiting again.
					if((remaining = start + timeout - System.currentTimeMillis()) <= 10L)
						return value;
					wait(remaining);
				}
				else
					wait();
			}
		}
		catch(InterruptedException interruptedException)
		{
			// An interrupt ends the wait and returns the value as it stands.
			return value;
		}
		return value;
	}

	public final synchronized boolean waitAndSet(Object o, Object newValue, long timeout)
	{
		if(!waitFor(o, timeout))
			return false;
		exchange(newValue);
		return true;
	}
}
