/*
 * Reports the outcome of a picture request to an optional GroupListener2. When noPicture is false,
 * the reply must start with a picture element whose id is passed on. When it is true, no child is
 * read and the listener gets null. With a null listener, a result is ignored entirely, including
 * the tag check.
 */
package unnamed;

final class PictureIdHandler extends IqResultHandler {
    private final StanzaProcessor client;
    private final GroupListener2 listener;
    private final boolean noPicture;
    private final ErrorCallback callback;

    PictureIdHandler(StanzaProcessor client, GroupListener2 listener, boolean noPicture, ErrorCallback callback) {
        this.client = client;
        this.listener = listener;
        this.noPicture = noPicture;
        this.callback = callback;
    }

    public void onResult(StanzaNode node, String id) throws ProtocolException {
        if (listener != null) {
            String pictureId = null;
            if (!this.noPicture) {
                StanzaNode child = node.getChildAt(0);
                StanzaNode.requireTag(child, "picture");
                pictureId = child.getAttribute("id", null);
            }
            listener.onSuccess(pictureId);
        }
    }

    public void onError(int errorCode) {
        if (callback != null) callback.onError(errorCode);
    }
}
