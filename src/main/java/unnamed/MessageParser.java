package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A JSON object: an unordered set of names and values, read from a JSON text
 * or put together and written out with toString(). Values are Strings,
 * Booleans, Longs, Doubles, MessageParsers (objects) and XmlArrays (arrays).
 * The get methods throw an XmlException when the name is missing or its value
 * has another type, the opt methods and the ones with a default value give the
 * default instead.
 */
public final class MessageParser {

    private final Hashtable values = new Hashtable();

    /** An empty object. */
    public MessageParser() {
    }

    /**
     * Reads an object from the reader, which must be at its opening brace.
     */
    public MessageParser(XmlReader reader) {
        if (reader.nextClean() != '{') {
            throw reader.syntaxError("a JSON object must begin with '{'");
        }
        while (true) {
            char c = reader.nextClean();
            switch (c) {
                case 0:
                    throw reader.syntaxError("a JSON object must end with '}'");
                case '}':
                    return;
                default:
                    reader.back();
                    break;
            }
            String key = String.valueOf(reader.nextValue());
            c = reader.nextClean();
            if (c != ':') {
                throw reader.syntaxError("expected a ':' after a key");
            }
            Object value = reader.nextValue();
            if (value != null) {
                values.put(key, value);
            }
            switch (reader.nextClean()) {
                case ',':
                    if (reader.nextClean() == '}') {
                        return;
                    }
                    reader.back();
                    break;
                case '}':
                    return;
                default:
                    throw reader.syntaxError("expected a ',' or '}'");
            }
        }
    }

    /**
     * Reads the JSON text of an object from the stream, to its end.
     *
     * @throws IOException if the stream cannot be read
     */
    public MessageParser(InputStream in) throws IOException {
        this(new XmlReader(new ByteArrayInputStream(readAll(in))));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Sets the value of a name; a null value removes the name. */
    public final void put(String key, Object value) {
        if (key == null) {
            throw new NullPointerException("null key");
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public final boolean has(String key) {
        return values.containsKey(key);
    }

    private Object get(String key) {
        Object value = values.get(key);
        if (value == null) {
            throw new XmlException(new StringBuffer("JSONObject[").append(quote(key)).append("] not found.").toString());
        }
        return value;
    }

    /** The value of the name as text. */
    public final String getString(String key) {
        return get(key).toString();
    }

    /** The same as getString. */
    public final String getValue(String key) {
        return getString(key);
    }

    /** The same as getString. */
    public final String getAttribute(String key) {
        return getString(key);
    }

    /** The value of the name as text, or defaultValue if the name is missing. */
    public final String optString(String key, String defaultValue) {
        Object value = values.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    /** The same as optString. */
    public final String getAttributeOrDefault(String key, String defaultValue) {
        return optString(key, defaultValue);
    }

    /** The value of the name as a number (a number, or text holding one). */
    public final double getDouble(String key) {
        Object value = get(key);
        try {
            if (value instanceof Long) {
                return ((Long) value).longValue();
            }
            if (value instanceof Double) {
                return ((Double) value).doubleValue();
            }
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            throw new XmlException(new StringBuffer("JSONObject[").append(quote(key)).append("] is not a number.").toString());
        }
    }

    /**
     * The value of the name as a long (a number, or text holding one), or
     * defaultValue if the name is missing or not a number.
     */
    public final long optLong(String key, long defaultValue) {
        Object value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Long) {
            return ((Long) value).longValue();
        }
        if (value instanceof Double) {
            return (long) ((Double) value).doubleValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The same as optLong. */
    public final long getLong(String key, long defaultValue) {
        return optLong(key, defaultValue);
    }

    /** The object as JSON text. */
    public final String toString() {
        StringBuffer sb = new StringBuffer("{");
        for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            String key = (String) keys.nextElement();
            sb.append(quote(key)).append(':');
            appendValue(sb, values.get(key));
        }
        return sb.append('}').toString();
    }

    static void appendValue(StringBuffer sb, Object value) {
        if (value instanceof String) {
            sb.append(quote((String) value));
        } else {
            sb.append(value);
        }
    }

    /** The string in quotes, with the characters JSON needs escaped. */
    static String quote(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                    sb.append('\\').append(c);
                    break;
                case '/':
                    if (i > 0 && s.charAt(i - 1) == '<') {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < ' ') {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u");
                        for (int k = hex.length(); k < 4; k++) {
                            sb.append('0');
                        }
                        sb.append(hex);
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
