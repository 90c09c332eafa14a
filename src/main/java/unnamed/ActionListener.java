package unnamed;

/**
 * Told when a picture it asked for has been loaded or has changed, so that
 * it shows it anew.
 */
public interface ActionListener {
    void refresh();
}
