package unnamed;

/**
 * Listens to the network state that ConnectionMonitor follows.
 */
public interface SimListener {
}
