package unnamed;

/**
 * An encrypted payload as it travels in an "enc" node: the payload version
 * ("v": 1 a plain body, 2 a message protobuf), the type (0 "msg", 1 "pkmsg",
 * 2 "skmsg") and the ciphertext.
 */
public final class CipherMessage {

    public final int version;
    public final int type;
    public final byte[] data;

    public CipherMessage(int version, int type, byte[] data) {
        this.version = version;
        this.type = type;
        this.data = data;
    }

    public static CipherMessage parse(StanzaNode node) throws ProtocolException {
        int version;
        try {
            version = Integer.parseInt(node.getAttr("v", "1"));
        } catch (NumberFormatException e) {
            throw new ProtocolException("invalid enc version: " + node.getAttr("v", null));
        }
        String typeName = node.getAttr("type", null);
        int type;
        if ("msg".equals(typeName)) {
            type = 0;
        } else if ("pkmsg".equals(typeName)) {
            type = 1;
        } else if ("skmsg".equals(typeName)) {
            type = 2;
        } else {
            throw new ProtocolException("unknown enc type: " + typeName);
        }
        if (node.content == null) {
            throw new ProtocolException("enc node without content");
        }
        return new CipherMessage(version, type, node.content);
    }
}
