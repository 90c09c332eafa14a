package unnamed;

import java.util.Vector;

/**
 * What identifies a stanza the server delivered, to acknowledge it with an ack stanza
 * once it has been handled: who sent it, its id, its kind (class) and type.
 */
public final class DeliveryOptions {

    public String from;
    public String id;
    /** The stanza kind: message, receipt, notification, ... */
    public String messageClass;
    public String type;
    public String participant;

    /** The attributes of the ack for the stanza. */
    public final Vector getAttributes() {
        Vector attributes = new Vector(5);
        if (from != null) {
            attributes.addElement(new StanzaAttribute("to", from));
        }
        if (id != null) {
            attributes.addElement(new StanzaAttribute("id", id));
        }
        if (messageClass != null) {
            attributes.addElement(new StanzaAttribute("class", messageClass));
        }
        if (type != null) {
            attributes.addElement(new StanzaAttribute("type", type));
        }
        if (participant != null && participant.length() > 0) {
            attributes.addElement(new StanzaAttribute("participant", participant));
        }
        return attributes;
    }
}
