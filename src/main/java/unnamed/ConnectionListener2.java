package unnamed;

/**
 * Told when the state of the connection to the server changes: state 0 is
 * connected, any other value means the connection was lost.
 */
public interface ConnectionListener2 {
    void onStateChanged(int state, boolean success);
}
