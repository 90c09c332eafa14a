package unnamed;

/**
 * The application state that ConnectionMonitor may be given.
 */
public interface AppStateHolder {
}
