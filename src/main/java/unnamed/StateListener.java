package unnamed;

/** Gets the key material of the connection once it is agreed. */
public interface StateListener {

	public void setKeys(byte[] src);
}
