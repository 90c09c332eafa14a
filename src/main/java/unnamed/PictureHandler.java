/*
 * Handles a picture request for the JID given at construction. A picture child in the reply
 * supplies the raw content and an id attribute that replaces the stored id. Without that child,
 * the stored id is kept and the content is null. A 404 error is reported as picture info with no
 * id and no data; other errors are reported as a JID error.
 */
package unnamed;

final class PictureHandler extends IqResultHandler {
    private final StanzaProcessor client;
    private final String jid;
    private final String pictureId;
    private final String pictureUrl;

    PictureHandler(StanzaProcessor client, String jid, String pictureId, String pictureUrl) {
        this.client = client;
        this.jid = jid;
        this.pictureId = pictureId;
        this.pictureUrl = pictureUrl;
    }

    public int getType() {
        return 1;
    }

    public String getJid() {
        return jid;
    }

    public void onResult(StanzaNode node, String id) {
        StanzaNode pictureNode = node.getChild("picture");
        byte[] type = null;
        String id2 = this.pictureId;
        if (pictureNode != null) {
            byte[] content = pictureNode.content;
            id2 = pictureNode.getAttribute("id", null);
            type = content;
        }
        // Nothing is reported when the reply id is null.
        if (id != null) {
            StanzaProcessor.getEventListener(client).onPictureInfo(id, id2, type, this.pictureUrl);
        }
    }

    public void onError(int errorCode) {
        if (errorCode == 404) {
            StanzaProcessor.getEventListener(client).onPictureInfo(this.jid, null, null, this.pictureUrl);
        } else {
            StanzaProcessor.getEventListener(client).onJidError(this.jid, errorCode);
        }
    }
}
