package unnamed;

public final class SyncException extends Exception {

	public final byte code;

	public SyncException(byte code, String message) {

		super(message);

		this.code = code;
	}
}
