package unnamed;

import java.util.Vector;

/**
 * The stanza being handled (message, receipt or notification), as far as
 * needed to acknowledge it: its class, id, sender, participant and type.
 */
public final class Listener2 {

    public String messageClass;
    public String id;
    public String from;
    public String participant;
    public String type;

    /** The attributes of the ack of the stanza. */
    public final Vector getAttributes() {
        Vector attrs = new Vector(5);
        if (messageClass != null) {
            attrs.addElement(new StanzaAttribute("class", messageClass));
        }
        if (id != null) {
            attrs.addElement(new StanzaAttribute("id", id));
        }
        if (from != null) {
            attrs.addElement(new StanzaAttribute("to", from));
        }
        if (participant != null) {
            attrs.addElement(new StanzaAttribute("participant", participant));
        }
        if (type != null) {
            attrs.addElement(new StanzaAttribute("type", type));
        }
        return attrs;
    }
}
