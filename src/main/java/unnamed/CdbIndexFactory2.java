/*
 * Declares a factory that opens CdbIndex3 instances and exposes a shared MemoryBudget plus
 * lock-wait, checkpoint, raw record and swap-completion hooks.
 */
package unnamed;

public interface CdbIndexFactory2 {
	public CdbIndex3 openIndex (String key, int mode, ObjectSerializer keyCoder, ObjectSerializer valueCoder, CdbValueCodec valueEncoder, int segmentCount, long maxJournalSize, boolean flush, int maxSizeMB);
	public MemoryBudget getConfig ();
	public void notifyLockWait (String key);
	public void checkpoint ();
	public void writeRecordBytes (byte [] k);
	public void deleteRecordBytes (byte [] k);
	public void finishSwap ();
}
