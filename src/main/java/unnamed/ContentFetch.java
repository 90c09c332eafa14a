/*
 * Request that creates a group through the stanza processor, named by the entry's info name and
 * given a copy of its member names. FetchSuccessListener or FetchErrorListener receives the
 * outcome and reaches the private store and sendStatus through getStore and updateStatus.
 * sendStatus records a state number on the entry and sends it as a packet of type 44.
 */
package unnamed;

import java.io.IOException;

public final class ContentFetch extends BaseRequest {
    private final ChatDatabase store;
    ChatEntry request;
    String etag;
    private RequestOptions options;

    public ContentFetch(ChatEntry request, ChatDatabase store, RequestOptions options) {
        // The listeners read fields of the entry, so a null entry is rejected at construction.
        if (request == null) {
            throw new NullPointerException();
        }
        this.request = request;
        this.options = options;
        this.store = store;
    }

    private void sendStatus(int status) {
        this.request.info.state = status;
        byte[] statusBytes = AppUtils.encodeUtf8(this.request.jid, false);
        // Layout is one status byte followed by the UTF-8 jid. A 5-byte jid gives a 6-byte payload
        // with the status at index 0.
        byte[] payload = new byte[(statusBytes.length + 1)];
        payload[0] = (byte) status;
        System.arraycopy(statusBytes, 0, payload, 1, statusBytes.length);
        MainController.getInstance().sendPacket(payload, (byte) 44);
    }

    public final void execute(StanzaProcessor sp) {
        if (sp == null) {
            return;
        }
        
        try {
            String contentUrl = this.request.info.name;
            AppUtils.logEntry(60827108336190313L, new Object[]{new StringBuffer().append("").append(contentUrl).toString()});
            sp.createGroup(contentUrl, null, null,
                    this.request.info.copyNames(), new FetchSuccessListener(this), new FetchErrorListener(this, contentUrl), this.options);
        } catch (IOException e) {
            AppUtils.logEntry(4426863369478999959L, new Object[]{new StringBuffer().append("").append(e.getMessage()).toString()});
            // A failed create falls back to cancel, which sets and sends state 2 and reports code
            // 255.
            cancel();
        }
    }

    public final void cancel() {
        sendStatus(2);
        BaseRequest.fail(255, null);
    }

    public final long getTimeout() {
        return 7200000;
    }

    static ChatDatabase getStore(ContentFetch fetch) {
        return fetch.store;
    }

    static void updateStatus(ContentFetch fetch, int status) {
        fetch.sendStatus(status);
    }
}
