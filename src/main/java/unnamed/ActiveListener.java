package unnamed;

/** Told when the chat connection has logged in (active) or is down. */
public interface ActiveListener {
    void setActive(boolean active);
}
