/*
 * Request that asks the stanza processor to leave the groups listed in urls, which holds the
 * single jid given to the constructor. BatchSuccess or BatchError marks it finished.
 */
package unnamed;

import java.util.Vector;

public final class BatchRequest extends BaseRequest {
    private Vector urls;
    private RequestOptions options;

    public BatchRequest(String jid, RequestOptions options) {
        Vector jidList = new Vector();
        jidList.addElement(jid);
        this.urls = jidList;
        this.options = options;
    }



    public final void execute(StanzaProcessor sp) {
        // With no processor, it returns without making a call or creating a callback.
        if (sp == null) {
            return;
        }
        sp.leaveGroups(this.urls, new BatchSuccess(this), new BatchError(this), this.options);
    }

    public final void cancel() {
        // urls always holds one element here, so cancel always reports code 255.
        if (this.urls.size() == 1) {
            BaseRequest.fail(255, null);
        }
    }
}
