package unnamed;

/**
 * A subscription to a channel: the channel, the subscriber (null when it is
 * this client), the subscription state and the subscription id.
 */
public final class Subscription {

    public final Channel channel;
    public final Address subscriber;
    /** 0 none, 1 pending, 2 unconfigured, 3 subscribed. */
    public final short state;
    public final String id;

    public Subscription(Channel channel, Address subscriber, short state, String id) {
        this.channel = channel;
        this.subscriber = subscriber;
        this.state = state;
        this.id = id;
    }
}
