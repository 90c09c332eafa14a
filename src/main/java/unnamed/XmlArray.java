package unnamed;

import java.util.Vector;

/**
 * A JSON array, read from a JSON text; its values are of the kinds
 * MessageParser describes.
 */
public final class XmlArray {

    private final Vector values = new Vector();

    /**
     * Reads an array from the reader, which must be at its opening bracket.
     */
    public XmlArray(XmlReader reader) {
        if (reader.nextClean() != '[') {
            throw reader.syntaxError("a JSON array must start with '['");
        }
        if (reader.nextClean() == ']') {
            return;
        }
        reader.back();
        while (true) {
            if (reader.nextClean() == ',') {
                reader.back();
                values.addElement(null);
            } else {
                reader.back();
                values.addElement(reader.nextValue());
            }
            switch (reader.nextClean()) {
                case ';':
                case ',':
                    if (reader.nextClean() == ']') {
                        return;
                    }
                    reader.back();
                    break;
                case ']':
                    return;
                default:
                    throw reader.syntaxError("expected a ',' or ']'");
            }
        }
    }

    public final int length() {
        return values.size();
    }

    /** The object at the index. */
    public final MessageParser get(int index) {
        Object value = index >= 0 && index < values.size() ? values.elementAt(index) : null;
        if (!(value instanceof MessageParser)) {
            throw new XmlException(new StringBuffer("JSONArray[").append(index).append("] is not a JSONObject.").toString());
        }
        return (MessageParser) value;
    }
}
