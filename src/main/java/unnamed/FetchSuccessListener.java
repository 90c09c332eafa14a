/*
 * Success callback for ContentFetch. It keeps the returned etag, clears the entry's jid from both
 * the store and the controller's chat store, sends state 0 and finishes the fetch.
 */
package unnamed;

final class FetchSuccessListener implements GroupListener2 {
    private final ContentFetch fetch;

    FetchSuccessListener(ContentFetch fetch) {
        this.fetch = fetch;
    }

    public final void onSuccess(String etag) {
        this.fetch.etag = etag;
        ContentFetch.getStore(this.fetch).clearEntry(this.fetch.request.jid);
        MainController.getInstance().chatStore.removeEntry(this.fetch.request.jid);
        ContentFetch.updateStatus(this.fetch, 0);
        Contact2 contact;
        // Only when the entry carries a contact with a label: the contact's path is set to the
        // etag before PhotoLoader is asked for it.
        if ((contact = this.fetch.request.info.contact) != null && contact.label != null) {
            AppUtils.logEntry(-3565028884186938058L, new Object[]{new StringBuffer().append("").append(contact.label).toString()});
            contact.path = etag;
            PhotoLoader.request(contact, ContentFetch.getStore(this.fetch));
        }
        this.fetch.finished = true;
    }
}
