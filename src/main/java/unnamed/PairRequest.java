/*
 * Request that promotes or demotes one participant in the chat given to the constructor. The
 * choice follows the makeAdmin flag kept in secure, and each branch uses its own success and error
 * callbacks, all of which finish the request.
 */
package unnamed;

import java.util.Vector;

public final class PairRequest extends BaseRequest {
    private String name;
    private boolean secure;
    private Vector values;
    private RequestOptions options;

    public PairRequest(String chatJid, String participantJid, boolean makeAdmin, RequestOptions options) {
        this.name = chatJid;
        this.secure = makeAdmin;
        Vector values = new Vector();
        values.addElement(participantJid);
        this.values = values;
        this.options = options;
    }

    public final void execute(StanzaProcessor sp) {
        if (sp == null) {
            // With no processor, it reports code 255 at once and neither call is made.
            BaseRequest.fail(255, null);
            return;
        }
        if (this.secure) {
            sp.promoteGroupParticipants(this.name, this.values, new PairSuccess(this), new PairError(this), this.options);
        } else {
            sp.demoteGroupParticipants(this.name, this.values, new PairPlainSuccess(this), new PairPlainError(this), this.options);
        }
    }

}
