/*
 * Request that sets a chat's subject through setGroupSubject, with TextSuccess and TextError
 * finishing it. cancel reports code 255.
 */
package unnamed;

public final class TextRequest extends BaseRequest {
    private String name;
    private RequestOptions options;
    String value;

    public TextRequest(String chatJid, String newSubject) {
        this(chatJid, newSubject, null);
    }

    private TextRequest(String chatJid, String newSubject, RequestOptions options) {
        this.name = chatJid;
        this.value = newSubject;
        // The argument is ignored and options stays null, so setGroupSubject always receives null
        // options.
        this.options = null;
    }

    public final void execute(StanzaProcessor sp) {
        if (sp != null) {
            sp.setGroupSubject(this.name, this.value, new TextSuccess(this), new TextError(this), this.options);
        }
    }

    public final void cancel() {
        BaseRequest.fail(255, null);
    }

}
