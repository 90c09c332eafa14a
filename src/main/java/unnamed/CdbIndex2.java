/*
 * Gates index lock requests on a shared flag, sizes a memory budget by platform, and handles
 * regeneration events. The mailbox starts at FALSE, and requestLock blocks until finishSwap sets
 * it to TRUE. No code here sets it back, so after the first swap every request passes without
 * waiting. regenerate either queues the name or compacts the open index, then asks for a
 * regeneration. Commands leave through the chat session manager, tagged with distinct type bytes.
 */
package unnamed;

import java.util.Vector;

public final class CdbIndex2 
extends AbstractIndex {

	 //Initialize settings differently per platform.
    private static int bufferSize = PlatformDetector.ashaPlatform ? 512000 : 51200;
    private static int readAheadSize = PlatformDetector.ashaPlatform ? 0 : 5120;

	/**
	 * Both sizes are static, so every instance on a platform builds its budget from the same
	 * values, fixed at class initialization.
	 */
	private final MemoryBudget cache = new MemoryBudget(bufferSize, readAheadSize, 512);
	private final Vector pendingNames = new Vector(5);
	private final Mailbox globalLock = new Mailbox(Boolean.FALSE);

	public final MemoryBudget getConfig() {
		return this.cache;
	}

	public final void finishSwap() {
		this.globalLock.exchange(Boolean.TRUE);
	}

	public final boolean requestLock(final String relativePathName, final int lockMode,
			final long waitTimeoutMillis)
	{
		// Checks.check receives whether lockMode has none of the 0xa bits set, and a false result
		// refuses the request before any waiting.
		if (!Checks.check(-8239571088492770717L, new Object[] {"" + relativePathName, Integer.toString(lockMode)}, (lockMode & 0xa) == 0)) return false;

		if (Boolean.FALSE.equals(this.globalLock.peek())) {
			new StringBuffer("CdbIndex ").append(relativePathName).append(" waiting to acquire global cdb lock (wait ")
				.append(waitTimeoutMillis / 1000L).append("s)!");
			AppUtils.doNothing();
		}
		// waitFor returns false when the timeout passes before the flag reads TRUE, and the
		// request then fails.
		if (!this.globalLock.waitFor(Boolean.TRUE, waitTimeoutMillis)) return false;
		return true;
	}

	public final void setLockFlags(final int newLockFlags) {}

	protected final void regenerate(final String relativePathName, final boolean eventCameFromSwap) {
		final CdbIndex3 nameIndex;
		// The lookup and the pendingNames update share this monitor, so concurrent events for one
		// name cannot queue it twice or interleave a removal.
		synchronized (this) {
		    nameIndex = getIndex(relativePathName);
		    if (nameIndex == null) {
			    if (eventCameFromSwap) {
				    // The contains test keeps each name in the queue at most once, however many
				    // swap events arrive before the index opens.
				    if (!this.pendingNames.contains(relativePathName))
					    this.pendingNames.addElement(relativePathName);
				    new StringBuffer("CdbIndex ").append(relativePathName).append(" giving up fg read lock received before index was ever").append(" opened");
				    AppUtils.doNothing();
				    sendRegenCommand(relativePathName, true);
			    } else {
				    // A non-swap event for an unopened index withdraws any queued entry and only
				    // logs, sending no command.
				    this.pendingNames.removeElement(relativePathName);
				    AppUtils.logEntry(9068151961384384998L, new Object[] {"" + relativePathName});
			    }
			    return;
		    }
		}
		// Compaction runs outside the monitor, so other regenerate calls are not blocked while it
		// works.
		nameIndex.compact();
		sendRegenCommand(relativePathName, false);
	}

	protected final boolean sendCommand(byte[] message) {
		// Type byte 119 marks a regular command and 121 marks a drop, and both methods report
		// success regardless of delivery.
		ChatSessionManager.getInstance().sendBytes(message, (byte) 119);
		return true;
	}

	protected final boolean sendDropCommand(byte[] message) {
		ChatSessionManager.getInstance().sendBytes(message, (byte) 121);
		return true;
	}

	public final void notifyLockWait(final String relativePathName) {}
}
