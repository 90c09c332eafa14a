package unnamed;

import java.util.Vector;

/**
 * The background's listener of the contact sync. The phone book is read into
 * the index by the ContactSyncer; when that is done the SyncTask sends its
 * numbers to the server. Both report to the foreground MIDlet: packet 2 the
 * state and progress, 12 the end of the sync (the foreground reads the
 * contacts again), 22 a phone book that could not be read. After a sync the
 * capabilities of the favorites are asked for (CapabilityManager keeps them).
 */
final class SyncRelay implements SyncListener {

	private final MainController main;

	private int state;

	SyncRelay(MainController main) {
		this.main = main;
	}

	public final void onStart(int jobs) {
		this.state = jobs;
		this.main.sendPacket(new byte[] { (byte) jobs }, (byte) 2);
	}

	public final void onEnd(int progress) {
		this.main.sendPacket(new byte[] { (byte) this.state, (byte) progress }, (byte) 2);
	}

	/** The phone book was read into the index (ContactSyncer): its numbers go to the server. */
	public final void onMessage(boolean success, byte code, String text) {
		if (!success) {
			this.main.sendPacket(packet(false, code, text), (byte) 22);
			return;
		}
		new SyncTask(this, this.main.contactCache, false, null, false, false, "contacts", null).start();
	}

	/** The sync ended: the foreground is told, and the capabilities of the favorites are asked for. */
	public final void onResult(SyncJob job, boolean success, boolean more, byte code, String text) {
		this.state = 0;
		this.main.sendPacket(success ? new byte[] { 1, code } : packet(false, code, text), (byte) 12);
		if (!success) {
			return;
		}
		Favorites favorites = new Favorites();
		favorites.load();
		Vector jids = favorites.getJids();
		for (int i = 0; i < jids.size(); i++) {
			this.main.capabilityManager.requestJidCaps((String) jids.elementAt(i));
		}
	}

	public final void onFailure(SyncJob job, boolean silent, boolean more, byte code, String text) {
		onResult(job, silent, more, code, text);
	}

	/** The flag, the error code and the error text, as the foreground's sync packets read them. */
	private static byte[] packet(boolean success, byte code, String text) {
		byte[] utf = AppUtils.encodeUtf8(text != null ? text : "", false);
		byte[] data = new byte[2 + utf.length];
		data[0] = (byte) (success ? 1 : 0);
		data[1] = code;
		System.arraycopy(utf, 0, data, 2, utf.length);
		return data;
	}
}
