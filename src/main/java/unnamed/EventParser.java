package unnamed;

/**
 * Reads the parts that the events of the Messaging Broker server share:
 * transaction ids, channels, affiliations, subscriptions and request handles.
 */
public final class EventParser {

    private EventParser() {
    }

    /** Reads the transaction id the event answers. */
    public static String readTransactionId(BebReader element) {
        return String.valueOf(element.expectName("trans_id").getULong());
    }

    /** Reads the channel the event is about. */
    public static Channel readChannel(BebReader element) {
        return new Channel(element.expectName("channel").getString());
    }

    /** Reads a channel configuration structure. */
    public static ChannelConfig readChannelConfig(BebReader element) {
        element.expectElement("config", BebElement.Typ_StructPtr);
        String title = element.expectName("title").getString();
        String description = element.expectName("description").getString();
        short accessModel = element.expectName("access_model").getShort();
        element.expectElement("config", BebElement.Typ_Empty);
        return new ChannelConfig(title, description, accessModel);
    }

    /** Reads the name of the child channel the event is about. */
    public static String readChildChannelName(BebReader element) {
        return element.expectName("child_channel").getString();
    }

    /** Reads one affiliation: a member of a channel and its affiliation kind. */
    public static ConnectionKey readAffiliation(BebReader element) {
        Address jid = new Address(element.expectName("jid").getString());
        short affiliation = element.expectName("affiliation").getShort();
        return new ConnectionKey(jid, affiliation);
    }

    /** Reads one subscriber of the given channel. */
    public static Subscription readChannelSubscription(BebReader element, Channel channel) {
        Address subscriber = OmbClient.readOptionalUri("jid", element);
        short state = element.expectName("sub_state").getShort();
        String id = element.expectName("sub_id").getString();
        return new Subscription(channel, subscriber, state, id);
    }

    /** Reads one channel this client is subscribed to. */
    public static Subscription readSubscribedChannel(BebReader element) {
        Channel channel = readChannel(element);
        short state = element.expectName("sub_state").getShort();
        String id = element.expectName("sub_id").getString();
        return new Subscription(channel, null, state, id);
    }

    /** Reads one child channel entry. */
    public static ChildChannel readChildChannelEntry(BebReader element) {
        String name = element.expectName("child_channel").getString();
        String title = element.expectName("title").getString();
        return new ChildChannel(name, title);
    }

    /** Reads the handle of a request that the server answers later. */
    public static RequestHandle readRequestHandle(BebReader element) {
        return new RequestHandle(element.expectName("request_id").getString());
    }
}
