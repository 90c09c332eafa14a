/*
 * Checked exception the reply callbacks throw when a node lacks a required part or holds a
 * malformed value.
 */
package unnamed;

public class ProtocolException extends Exception {

	private String detail;

	public ProtocolException() {
	}

	public ProtocolException(String msg) {
		super(msg);
	}

	public ProtocolException(String msg, String detail) {
		super(msg);
		this.detail = detail;
	}
}
