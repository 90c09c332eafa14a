package unnamed;

/**
 * A publish-subscribe channel of the Messaging Broker server, known by its name.
 */
public final class Channel {

    public final String name;

    public Channel(String name) {
        this.name = name;
    }
}
