package unnamed;

/**
 * A message received from the Messaging Broker server: who sent it, its title,
 * the sender information, when it was sent and its payload.
 */
public abstract class Event {

    protected Address from;
    protected String title;
    protected String senderInformation;
    protected long timestamp;
    protected ContactInfo payload;

    /** The address of the sender, or null if the server gave none. */
    public final Address getFrom() {
        return from;
    }

    public final String getTitle() {
        return title;
    }

    public final String getSenderInformation() {
        return senderInformation;
    }

    /** The time the message was sent, in milliseconds since the epoch. */
    public final long getTimestamp() {
        return timestamp;
    }

    /** The payload, or null if the message has none. */
    public final ContactInfo getPayload() {
        return payload;
    }
}
