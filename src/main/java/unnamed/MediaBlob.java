package unnamed;

/** A user's identity key as the server sent it for the security code. */
public final class MediaBlob {

	public final String jid;
	public final byte[] data;

	public MediaBlob(String jid, byte[] data) {
		this.jid = jid;
		this.data = data;
	}
}
