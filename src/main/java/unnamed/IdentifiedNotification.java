package unnamed;

/**
 * A message that carries the item identifier its provider gave it.
 */
public class IdentifiedNotification extends Event {

    /** The item identifier, or null if the server did not send one. */
    public String notificationItemId;
}
