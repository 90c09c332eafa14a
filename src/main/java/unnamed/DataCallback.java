package unnamed;

/**
 * Callback for receiving binary data such as pins.
 * 
 */
public interface DataCallback {
	/**
	 * Called by PinCallback with the content bytes of the pin node.
	 */
	void onData(byte[] bytes);
}
