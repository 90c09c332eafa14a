/*
 * Base for handlers of a query reply. Subclasses must implement onResult and may override getType,
 * getErrorMessage and the error hooks, which do nothing by default.
 */
package unnamed;

import java.util.Vector;

public abstract class IqResultHandler {

    public int getType() {
        return 0;
    }

    public String getErrorMessage() {
        return null;
    }

    public abstract void onResult(StanzaNode stanza, String value) throws ProtocolException;

    public void onErrorResponse(int code, String text) {
        this.onError(code);
    }

    public void onError(int code) {
    }

    /**
     * Each error child that has a code attribute is passed to onErrorResponse, which by default
     * forwards to onError(int). Children without a code are skipped, and a non-numeric code throws
     * NumberFormatException.
     */
    public void onErrorNode(StanzaNode root) {
        Vector errors = root.getChildren("error");
        for (int i = 0; i < errors.size(); i++) {
            StanzaNode error = (StanzaNode) errors.elementAt(i);
            if (error != null) {
                String code = error.getAttribute("code", null);
                String text = error.getAttribute("text", null);
                if (code != null) {
                    this.onErrorResponse(Integer.parseInt(code), text);
                }
            }
        }

    }
    public void onError(Exception ex)
    {

    }
}
