/*
 * Request that removes one participant, given as extra, from the group named by key through
 * removeGroupParticipants. options is never assigned, so null is passed along.
 */
package unnamed;

import java.util.Vector;

public final class ValuesRequest extends BaseRequest {
    private String name;
    private Vector values;
    private RequestOptions options;

    public ValuesRequest(String key, String extra) {
        this.name = key;
        Vector values = new Vector();
        values.addElement(extra);
        this.values = values;
    }

    public final void execute(StanzaProcessor sp) {
        // With no processor, it returns without a call and creates no callbacks.
        if (sp == null) {
            return;
        }
        sp.removeGroupParticipants(this.name, this.values, new ValuesSuccess(this),
                new ValuesError(this), this.options);
    }

    /**
     * Cancelling reports code 255 without involving the processor.
     */
    public final void cancel() {
        BaseRequest.fail(255, null);
    }
}
