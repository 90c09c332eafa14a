package unnamed;

/** Told when a contact's capabilities arrive. */
public interface CapabilityListener {

	public void onChange(String user, long mask);
}
