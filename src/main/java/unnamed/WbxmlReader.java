package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream reader for the binary stanza format that WbxmlWriter writes.
 * <p/>
 * The stream is a sequence of frames, each a 3-byte header (see FrameHeader) and its
 * bytes. A frame holds one stanza; a stanza too large for one frame comes in frames
 * marked as parts, ended by an empty part. An empty frame that is not a part is a
 * keep-alive. Once the connection has logged in every frame ends with a MAC.
 */
public final class WbxmlReader implements Session {
    private final InputStream in;
    private final String[] primaryTags;
    private final String[] secondaryTags;
    private final long startTime;
    private ConnectionHandler handler;
    private String lastStanza = "";

    private byte[] data;
    private int pos;

    public WbxmlReader(InputStream in, String[] primaryTags, String[] secondaryTags) {
        this.in = in;
        this.primaryTags = primaryTags;
        this.secondaryTags = secondaryTags;
        this.startTime = System.currentTimeMillis();
    }

    /** From now on every frame must carry a MAC that handler accepts. */
    public final synchronized void setHandler(ConnectionHandler handler) {
        this.handler = handler;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final synchronized String getErrorContext() {
        return lastStanza;
    }

    /** Reads the server's stream start. */
    public final synchronized void readStreamStart() throws IOException, ProtocolException {
        data = readStanzaBytes();
        pos = 0;
        int size = readListSize(readByte());
        int token = readByte();
        if (token != 1) {
            throw new ProtocolException(new StringBuffer("expected stream start, got token ").append(token).toString());
        }
        StanzaAttribute[] attributes = readAttributes((size - 1) / 2);
        lastStanza = new StanzaNode("stream:stream", attributes).toString();
    }

    /**
     * Reads the next stanza.
     * @return null when the server ends the stream
     * @throws ForcedDisconnectException when the server ends the session because the
     *         account has logged in elsewhere (a stream error with a conflict)
     */
    public final synchronized StanzaNode receive() throws IOException, ProtocolException {
        data = readStanzaBytes();
        pos = 0;
        StanzaNode stanza = readNode();
        if (pos != data.length) {
            throw new ProtocolException(new StringBuffer().append(data.length - pos)
                    .append(" bytes left after stanza").toString(), getErrorContext());
        }
        if (stanza == null) {
            lastStanza = "</stream:stream>";
            return null;
        }
        lastStanza = stanza.toString();
        if (StanzaNode.isTag(stanza, "stream:error") && stanza.getChild("conflict") != null) {
            throw new ForcedDisconnectException(lastStanza);
        }
        return stanza;
    }

    /** Reads frames until there is a whole stanza, and returns its bytes. */
    private byte[] readStanzaBytes() throws IOException, ProtocolException {
        ByteArrayBuffer parts = null;
        byte[] header = new byte[FrameHeader.LENGTH];
        while (true) {
            readFully(header);
            int flags = FrameHeader.flags(header);
            int length = FrameHeader.length(header);
            byte[] frame = new byte[length];
            readFully(frame);
            boolean part = (flags & FrameHeader.PART) != 0;
            if (length == 0) {
                if (part && parts != null) {
                    return parts.toByteArray();
                }
                if (part) {
                    throw new ProtocolException("end of a stanza that has no parts");
                }
                // keep-alive
                continue;
            }
            if ((flags & FrameHeader.COMPRESSED) != 0) {
                throw new ProtocolException("compressed frames are not supported");
            }
            int start = (flags & FrameHeader.SEQUENCE) != 0 ? 2 : 0;
            int end = length;
            if ((flags & FrameHeader.MAC) != 0) {
                end -= 4;
                if (handler == null || end < start) {
                    throw new ProtocolException("unexpected MAC on frame");
                }
                if (!handler.verifyMac(frame, start, end - start, frame, end)) {
                    throw new ProtocolException("bad MAC on frame", getErrorContext());
                }
            } else if (handler != null) {
                throw new ProtocolException("frame without MAC", getErrorContext());
            }
            if (part) {
                if (parts == null) {
                    parts = new ByteArrayBuffer(length * 2);
                }
                parts.write(frame, start, end - start);
            } else if (parts != null) {
                throw new ProtocolException("stanza parts not ended");
            } else if (start == 0 && end == length) {
                return frame;
            } else {
                byte[] stanza = new byte[end - start];
                System.arraycopy(frame, start, stanza, 0, stanza.length);
                return stanza;
            }
        }
    }

    private void readFully(byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int n = in.read(buffer, done, buffer.length - done);
            if (n < 0) {
                throw new EOFException("stream ended");
            }
            done += n;
        }
    }

    /** Reads a node; null for the end of the stream. */
    private StanzaNode readNode() throws ProtocolException {
        int size = readListSize(readByte());
        if (size == 0) {
            throw new ProtocolException("empty node");
        }
        int token = readByte();
        if (token == 1) {
            throw new ProtocolException("unexpected stream start");
        }
        if (token == 2) {
            return null;
        }
        String tag = readString(token);
        if (tag == null) {
            throw new ProtocolException("node without tag");
        }
        StanzaAttribute[] attributes = readAttributes((size - 1) / 2);
        if (size % 2 == 1) {
            return new StanzaNode(tag, attributes);
        }
        token = readByte();
        if (isListToken(token)) {
            int count = readListSize(token);
            StanzaNode[] children = new StanzaNode[count];
            for (int i = 0; i < count; i++) {
                children[i] = readNode();
                if (children[i] == null) {
                    throw new ProtocolException("stream end inside a node");
                }
            }
            return new StanzaNode(tag, attributes, children);
        }
        return new StanzaNode(tag, attributes, readBytes(token));
    }

    private StanzaAttribute[] readAttributes(int count) throws ProtocolException {
        if (count == 0) {
            return null;
        }
        StanzaAttribute[] attributes = new StanzaAttribute[count];
        for (int i = 0; i < count; i++) {
            String name = readString(readByte());
            String value = readString(readByte());
            if (name == null || value == null) {
                throw new ProtocolException("attribute without name or value");
            }
            attributes[i] = new StanzaAttribute(name, value);
        }
        return attributes;
    }

    private static boolean isListToken(int token) {
        return token == 0 || token == 248 || token == 249;
    }

    private int readListSize(int token) throws ProtocolException {
        switch (token) {
            case 0:
                return 0;
            case 248:
                return readByte();
            case 249:
                return readByte() << 8 | readByte();
            default:
                throw new ProtocolException(new StringBuffer("invalid list size token ").append(token).toString());
        }
    }

    /** Reads a string value; null for the empty token. */
    private String readString(int token) throws ProtocolException {
        if (token == 0) {
            return null;
        }
        if (token >= 3 && token <= 235) {
            return dictionaryString(primaryTags, token);
        }
        if (token >= 236 && token <= 239) {
            return dictionaryString(secondaryTags, (token - 236) * 256 + readByte());
        }
        switch (token) {
            case 250: {
                String user = readString(readByte());
                String server = readString(readByte());
                if (server == null) {
                    throw new ProtocolException("jid without server");
                }
                return user == null ? server : new StringBuffer(user).append('@').append(server).toString();
            }
            case 251:
            case 255:
                return readPacked(token);
            case 252:
            case 253:
            case 254:
                return Log.toText(readRawBytes(token));
            default:
                throw new ProtocolException(new StringBuffer("invalid string token ").append(token).toString());
        }
    }

    /** Reads the data of a node. */
    private byte[] readBytes(int token) throws ProtocolException {
        if (token >= 252 && token <= 254) {
            return readRawBytes(token);
        }
        String text = readString(token);
        return text == null ? new byte[0] : Log.encode(text);
    }

    private byte[] readRawBytes(int token) throws ProtocolException {
        int length;
        if (token == 252) {
            length = readByte();
        } else if (token == 253) {
            length = (readByte() & 0x0F) << 16 | readByte() << 8 | readByte();
        } else {
            length = (readByte() & 0x7F) << 24 | readByte() << 16 | readByte() << 8 | readByte();
        }
        if (length > data.length - pos) {
            throw new ProtocolException(new StringBuffer("data length ").append(length)
                    .append(" beyond the stanza").toString());
        }
        byte[] bytes = new byte[length];
        System.arraycopy(data, pos, bytes, 0, length);
        pos += length;
        return bytes;
    }

    /** Reads digits packed two to a byte (numeric for token 255, hex for 251). */
    private String readPacked(int token) throws ProtocolException {
        int head = readByte();
        boolean odd = (head & 0x80) != 0;
        int count = head & 0x7F;
        StringBuffer sb = new StringBuffer(count * 2);
        for (int i = 0; i < count; i++) {
            int b = readByte();
            sb.append(unpackDigit(token, b >> 4));
            if (!odd || i < count - 1) {
                sb.append(unpackDigit(token, b & 0x0F));
            }
        }
        return sb.toString();
    }

    private static char unpackDigit(int token, int v) throws ProtocolException {
        if (v < 10) {
            return (char) ('0' + v);
        }
        if (token == 255) {
            if (v == 10) {
                return '-';
            }
            if (v == 11) {
                return '.';
            }
        } else if (v < 16) {
            return (char) ('A' + v - 10);
        }
        throw new ProtocolException(new StringBuffer("invalid packed digit ").append(v).toString());
    }

    private String dictionaryString(String[] tags, int index) throws ProtocolException {
        if (index < 0 || index >= tags.length || tags[index] == null) {
            throw new ProtocolException(new StringBuffer("invalid dictionary token ").append(index).toString());
        }
        return tags[index];
    }

    private int readByte() throws ProtocolException {
        if (pos >= data.length) {
            throw new ProtocolException("stanza ended early");
        }
        return data[pos++] & 0xFF;
    }
}
