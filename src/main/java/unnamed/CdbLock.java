/*
 * Lock service used by CdbIndex3: timed requests for bit-flag modes, and flag updates.
 */
package unnamed;

interface CdbLock {
	public boolean requestLock (String key, int mode, long timeout);
	public void setLockFlags (int flags);
	public void notifyLockWait (String key);
	public boolean hasLock (String key, int flags);
}
