package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the tokens of a JSON text from a stream, for MessageParser (objects) and XmlArray
 * (arrays) to build their values from.
 */
public final class XmlReader {
    private final Reader reader;
    private int index = 0;
    private char previous = 0;
    private boolean usePrevious = false;
    private boolean atEnd = false;

    public XmlReader(InputStream in) {
        Reader r;
        try {
            r = new InputStreamReader(in, "UTF-8");
        } catch (IOException e) {
            r = new InputStreamReader(in);
        }
        this.reader = r;
    }

    /** Steps back one character, so that the next call of next() gives it again. */
    public final void back() {
        if (usePrevious || index <= 0) {
            throw new XmlException("stepping back two steps is not supported");
        }
        index--;
        usePrevious = true;
        atEnd = false;
    }

    /** True if there is more to read. */
    public final boolean more() {
        next();
        if (atEnd) {
            return false;
        }
        back();
        return true;
    }

    /** The next character; 0 at the end. */
    public final char next() {
        int c;
        if (usePrevious) {
            usePrevious = false;
            c = previous;
        } else {
            try {
                c = reader.read();
            } catch (IOException e) {
                throw new XmlException(new StringBuffer("read failed: ").append(e).toString());
            }
            if (c <= 0) {
                atEnd = true;
                c = 0;
            }
        }
        index++;
        previous = (char) c;
        return previous;
    }

    /** The next n characters. */
    public final String next(int n) {
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            char c = next();
            if (atEnd) {
                throw syntaxError("substring bounds error");
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The next character that is not white space; 0 at the end. */
    public final char nextClean() {
        while (true) {
            char c = next();
            if (c == 0 || c > ' ') {
                return c;
            }
        }
    }

    /** The rest of a string up to the closing quote, with its escapes resolved. */
    public final String nextString(char quote) {
        StringBuffer sb = new StringBuffer();
        while (true) {
            char c = next();
            switch (c) {
                case 0:
                case '\n':
                case '\r':
                    throw syntaxError("unterminated string");
                case '\\':
                    c = next();
                    switch (c) {
                        case 'b':
                            sb.append('\b');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case 'f':
                            sb.append('\f');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case 'u':
                            try {
                                sb.append((char) Integer.parseInt(next(4), 16));
                            } catch (NumberFormatException e) {
                                throw syntaxError("illegal escape");
                            }
                            break;
                        case '"':
                        case '\'':
                        case '\\':
                        case '/':
                            sb.append(c);
                            break;
                        default:
                            throw syntaxError("illegal escape");
                    }
                    break;
                default:
                    if (c == quote) {
                        return sb.toString();
                    }
                    sb.append(c);
            }
        }
    }

    /**
     * The next value: a MessageParser for an object, an XmlArray for an array, a String,
     * Boolean, Long, Double, or null for null.
     */
    public final Object nextValue() {
        char c = nextClean();
        switch (c) {
            case '"':
            case '\'':
                return nextString(c);
            case '{':
                back();
                return new MessageParser(this);
            case '[':
                back();
                return new XmlArray(this);
            default:
                break;
        }
        StringBuffer sb = new StringBuffer();
        while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
            sb.append(c);
            c = next();
        }
        if (!atEnd) {
            back();
        }
        String text = sb.toString().trim();
        if (text.length() == 0) {
            throw syntaxError("missing value");
        }
        if (text.equals("true")) {
            return Boolean.TRUE;
        }
        if (text.equals("false")) {
            return Boolean.FALSE;
        }
        if (text.equals("null")) {
            return null;
        }
        char first = text.charAt(0);
        if ((first >= '0' && first <= '9') || first == '-') {
            try {
                if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
                    return new Long(Long.parseLong(text));
                }
                return Double.valueOf(text);
            } catch (NumberFormatException e) {
                // not a number: taken as it is
            }
        }
        return text;
    }

    public final XmlException syntaxError(String message) {
        return new XmlException(new StringBuffer(message).append(" at ").append(index).toString());
    }
}
