package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * A stanza of the chat protocol as a tree: a tag, its attributes, and either
 * children or data (bytes, or a stream that is copied out when the stanza is
 * written), like an XML element.
 */
public final class StanzaNode {

    public final String tag;

    public StanzaAttribute[] attributes;

    public StanzaNode[] children;

    /** The data of the node, or null. */
    public byte[] content;

    /** Data to be copied from a stream when the node is written, instead of content. */
    InputStream stream;
    int streamLength;

    /** Children read one at a time when the node is written, instead of children. */
    PreKeyList childSource;

    public StanzaNode(String tag, StanzaAttribute[] attributes) {
        this(tag, attributes, (StanzaNode[]) null, (byte[]) null);
    }

    public StanzaNode(String tag, StanzaAttribute[] attributes, StanzaNode child) {
        this(tag, attributes, child == null ? null : new StanzaNode[] { child }, (byte[]) null);
    }

    public StanzaNode(String tag, StanzaAttribute[] attributes, StanzaNode[] children) {
        this(tag, attributes, children, (byte[]) null);
    }

    public StanzaNode(String tag, StanzaAttribute[] attributes, String text) {
        this(tag, attributes, (StanzaNode[]) null, text == null ? null : Log.encode(text));
    }

    public StanzaNode(String tag, StanzaAttribute[] attributes, byte[] content) {
        this(tag, attributes, (StanzaNode[]) null, content);
    }

    public StanzaNode(String tag, StanzaAttribute[] attributes, InputStream stream, int length) {
        this(tag, attributes, (StanzaNode[]) null, (byte[]) null);
        this.stream = stream;
        this.streamLength = length;
    }

    public StanzaNode(String tag, StanzaAttribute[] attributes, PreKeyList childSource) {
        this(tag, attributes, (StanzaNode[]) null, (byte[]) null);
        this.childSource = childSource;
    }

    StanzaNode(String tag, StanzaAttribute[] attributes, StanzaNode[] children, byte[] content) {
        if (tag == null) {
            throw new NullPointerException("tag");
        }
        this.tag = tag;
        this.attributes = attributes;
        this.children = children;
        this.content = content;
    }

    /** True if node is not null and has the given tag. */
    public static boolean isTag(StanzaNode node, String tag) {
        return node != null && node.tag.equals(tag);
    }

    /** Fails unless node is not null and has the given tag. */
    public static void requireTag(StanzaNode node, String tag) throws ProtocolException {
        if (!isTag(node, tag)) {
            throw new ProtocolException(new StringBuffer("failed require. node: ").append(node)
                    .append(" tag: ").append(tag).toString());
        }
    }

    public static void checkTag(StanzaNode node, String tag) throws ProtocolException {
        requireTag(node, tag);
    }

    /** Returns node, failing if it is null (a child the stanza must have). */
    public static StanzaNode requireNode(StanzaNode node) throws ProtocolException {
        if (node == null) {
            throw new ProtocolException("failed require. node is null");
        }
        return node;
    }

    public static StanzaNode nonNull(StanzaNode node) throws ProtocolException {
        return requireNode(node);
    }

    public static StanzaNode unwrap(StanzaNode node) throws ProtocolException {
        return requireNode(node);
    }

    /** The data of node, which must be exactly length bytes. */
    public static byte[] getFixedBytes(StanzaNode node, int length) throws ProtocolException {
        byte[] data = requireNode(node).content;
        if (data == null || data.length != length) {
            throw new ProtocolException(new StringBuffer("failed require. node ").append(node.tag)
                    .append(" data length ").append(data == null ? -1 : data.length)
                    .append(" != ").append(length).toString());
        }
        return data;
    }

    /** The value of the attribute, or defaultValue if the node does not have it. */
    public final String getAttr(String name, String defaultValue) {
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++) {
                if (attributes[i].key.equals(name)) {
                    return attributes[i].value;
                }
            }
        }
        return defaultValue;
    }

    public final String getAttribute(String name, String defaultValue) {
        return getAttr(name, defaultValue);
    }

    /** The value of the attribute, or null. */
    public final String getAttrValue(String name) {
        return getAttr(name, null);
    }

    public final String getAttributeValue(String name) {
        return getAttr(name, null);
    }

    public final int getIntAttr(String name) {
        return Integer.parseInt(getAttrValue(name));
    }

    public final long getLongAttr(String name) {
        return Long.parseLong(getAttrValue(name));
    }

    /** Sets the attribute, replacing its value if the node has it already. */
    public final void setIntAttr(String name, int value) {
        StanzaAttribute attr = new StanzaAttribute(name, Integer.toString(value));
        int count = attributes == null ? 0 : attributes.length;
        for (int i = 0; i < count; i++) {
            if (attributes[i].key.equals(name)) {
                attributes[i] = attr;
                return;
            }
        }
        StanzaAttribute[] grown = new StanzaAttribute[count + 1];
        if (count > 0) {
            System.arraycopy(attributes, 0, grown, 0, count);
        }
        grown[count] = attr;
        attributes = grown;
    }

    /** The child at index, or null. */
    public final StanzaNode getChild(int index) {
        if (children == null || index < 0 || index >= children.length) {
            return null;
        }
        return children[index];
    }

    public final StanzaNode child(int index) {
        return getChild(index);
    }

    public final StanzaNode getChildAt(int index) {
        return getChild(index);
    }

    /** The first child with the tag, or null. */
    public final StanzaNode getChild(String tag) {
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (isTag(children[i], tag)) {
                    return children[i];
                }
            }
        }
        return null;
    }

    public final StanzaNode child(String tag) {
        return getChild(tag);
    }

    /** The children with the tag, in order. */
    public final Vector getChildren(String tag) {
        Vector found = new Vector();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (isTag(children[i], tag)) {
                    found.addElement(children[i]);
                }
            }
        }
        return found;
    }

    /** The data as text, or null. */
    public final String getText() {
        return content == null ? null : Log.toText(content);
    }

    public final String getContent() {
        return getText();
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('<').append(tag);
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++) {
                sb.append(' ').append(attributes[i].key).append("='").append(attributes[i].value).append('\'');
            }
        }
        if (content == null && children == null && stream == null && childSource == null) {
            return sb.append("/>").toString();
        }
        sb.append('>');
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                sb.append(children[i]);
            }
        }
        if (content != null) {
            sb.append(Log.toText(content));
        } else if (stream != null) {
            sb.append('[').append(streamLength).append(" bytes]");
        }
        return sb.append("</").append(tag).append('>').toString();
    }
}
