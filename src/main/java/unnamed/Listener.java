package unnamed;

/**
 * A listener that is handed a {@link GroupChatInfo}.
 */
public interface Listener {

    /**
     * Called to notify this listener.
     *
     * @param g the group chat information
     */
    void handle( Event g );

}
