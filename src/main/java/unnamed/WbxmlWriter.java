/*
 * Serialises stanza trees into framed binary messages kept in a FrameBuffer until flushBuffer
 * copies them to the output stream. For each message reserveHeader leaves a zeroed header at
 * headerEnd. The tree follows as list sizes, dictionary tokens and length-prefixed bytes, and
 * flushMessage then fills in the header's flags and length, adding a 4-byte MAC when a handler is
 * set. Content that grows past flushThreshold is cut into several frames by flushPending while
 * pending is set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import lombok.SneakyThrows;

/**
 * Stream writer for the binary stanza format.
 * <p/>
 * The format requires a token dictionary so not everything can be implemented
 * generically.
 */
public final class WbxmlWriter implements StanzaWriter, StatusHandler {
    private FrameBuffer buffer;
    private OutputStream out;
    /**
     * When set, each whole message gets a 4-byte MAC trailer and flag 8.
     */
    private ConnectionHandler handler;
    private FlushPolicy flushPolicy;
    /**
     * Byte count from the current header start at which content is split into separate frames; 0
     * disables splitting.
     */
    private int flushThreshold;
    /**
     * Bumped once per message; its low 16 bits become the sequence number when pendingBlocks is
     * set.
     */
    private int sequence;
    /**
     * addrTags strings map to their index, attrTags strings to index plus 256 so that they encode
     * as two bytes.
     */
    private Hashtable tokenMap;
    /**
     * When non-null, holds standalone frame copies in slot sequence modulo its length, and each
     * header grows by 2 bytes.
     */
    private byte[][] pendingBlocks = null;
    private boolean pending;
    /**
     * 3, or 5 when pendingBlocks is set.
     */
    private int headerLength;
    /**
     * Offset where the current header placeholder starts; content begins at headerEnd +
     * headerLength.
     */
    private int headerEnd;
    /**
     * When true, writeNode rejects trees whose jid or to attributes fail isValidJid.
     */
    private boolean validateJids;

    /**
     * Set the handler used to compute message trailers.
     */
    public final synchronized void setHandler(ConnectionHandler handler) {
        this.handler = handler;
        // The buffer keeps its own handler reference, which was taken while this field was still
        // null, so it has to be updated as well.
        if (this.buffer != null) {
            this.buffer.handler = this.handler;
        }
    }

    /**
     * Closes the current block, records the header start and writes headerLength zero bytes that
     * flushMessage later overwrites; IOExceptions here are ignored.
     */
    private synchronized void reserveHeader() {
        try {
            buffer.closeBlock();
            headerEnd = buffer.bytes.getCount();
        } catch (Exception e) {
            if (!(e instanceof IOException))
                throw e;
        }
        headerLength = 3 + ((pendingBlocks != null) ? 2 : 0);
        for (int i = 0; i < headerLength; i++)
            try {
                buffer.write(0);
            }
            catch (Exception e) {
                if (!(e instanceof IOException))
                    throw e;
            }
    }

    private synchronized void resetBuffer() {
        buffer.reset();
        headerLength = headerEnd = 0;
    }

    /**
     * Flush the underlying buffer to the output stream.
     *
     * @throws IOException if an IOException occurs during the write
     */
    @SneakyThrows
    public final synchronized void flushBuffer() {
        try {
            if (buffer.bytes.getCount() > 0) {
                out.write(buffer.bytes.getBuffer(), 0, buffer.bytes.getCount());
                out.flush();
                resetBuffer();
            }
        } catch (IOException e) {
            AppUtils.logEntry(3602975441167030375L, new Object[]{e});
            throw e;
        } catch (Throwable e) {
            Checks.assertCondition(-4946969239253147208L,
                    new Object[]{new StringBuffer().append(buffer.bytes.getCount()).toString(),
                            new StringBuffer().append(buffer.bytes.getBuffer().length).toString()},
                    buffer.bytes.getCount() <= buffer.bytes.getBuffer().length);
            Checks.reportFailure(260530399449037346L,
                    new Object[]{new StringBuffer().append(buffer.bytes.getCount()).toString()}, e);
            if (e instanceof ConnectionException) {
                throw (ConnectionException) e;
            } else {
                throw new ConnectionException(e, "");
            }
        }
    }

    /**
     * Closes the content written since the current header into a frame marked with bit 1 and
     * reserves a new header, so a long tree becomes a run of frames. With cancel, a further empty
     * frame ends the run and clears pending; trailers are skipped for bit-1 frames without
     * content, so that frame carries no MAC. Without cancel, a compressing buffer has its block
     * flushed instead.
     */
    private synchronized void flushPending(boolean flush, boolean cancel) {
        int flags = 1 | computeFlags();
        if (buffer.bytes.getCount() - headerEnd - headerLength != 0) {
            if (!pending)
                AppUtils.logEntry(4363188873033690553L, new Object[]{new StringBuffer().append(buffer.bytes.getCount() - headerEnd - headerLength).toString()});
            pending = true;
            // This chunk reaches out only when flush is set and cancel is not; the closing frame
            // below takes flush directly.
            flushMessage(flush && !cancel, flags);
            reserveHeader();
        }
        if (pending)
            if (cancel) {
                flushMessage(flush, flags);
                pending = false;
            } else if ((flags & 4) != 0)
                buffer.flushBlock();
    }

    private synchronized int computeFlags() {
        // Bit 8 when a handler is set, bit 4 when compressing; for example, both together give 12.
        int flags = ((handler != null) ? 8 : 0);
        if (buffer.isCompressing())
            flags |= 4;
        return flags;
    }

    private synchronized void finish(boolean flush) {
        // No bit 1 here, so a whole message gets a trailer whenever a handler is set, even when it
        // has no content.
        flushMessage(flush, computeFlags());
    }

    @SneakyThrows
    private synchronized void flushMessage(boolean flush, int flags) {
        // Length is the content plus 4 trailer bytes, plus 2 sequence bytes with pendingBlocks;
        // for example, 100 content bytes with a handler give length 104 and flags 8, or 106 and
        // flags 10.
        try {
            sequence++;
            if (pendingBlocks != null)
                storePending();
            buffer.closeBlock();
            int contentLength = buffer.bytes.getCount() - (headerEnd + headerLength);
            boolean trailer = (flags & 8) == 8 && ((flags & 1) == 0 || contentLength != 0);
            if (pending)
                AppUtils.logEntry(7042222427154142324L, new Object[]{new StringBuffer().append(flags).toString(), new StringBuffer().append(contentLength).toString()});
            int length = contentLength;
            if (trailer)
                length += 4;
            // The length, trailer included, must fit in 20 bits, so at most 1,048,575 bytes.
            if ((length & 0xFFFFF) != length)
                throw new BufferTooLargeException(new StringBuffer("Buffer too large: ").append(length).toString());
            if (trailer) {
                // The MAC covers only the content, not the header, and only its first 4 bytes are
                // appended.
                handler.updateMac(buffer.bytes.getBuffer(), headerEnd + headerLength, contentLength);
                byte[] mac = handler.getMac();
                buffer.write(mac, 0, 4);
            }
            byte[] data = buffer.bytes.getBuffer();
            if (pendingBlocks != null) {
                writeSequence(data, headerEnd + headerLength - 2);
                length += 2;
                flags |= 2;
            }
            FrameHeader.write(data, headerEnd, flags, length);
        } catch (IOException e) {
            AppUtils.logEntry(-4019634798831845344L, new Object[]{e});
            throw e;
        } catch (Throwable e) {
            Checks.reportFailure(7572400854492685168L,
                    new Object[]{new StringBuffer().append(buffer.bytes.getCount() - (headerEnd + headerLength)).toString()}, e);
            if (e instanceof ConnectionException) {
                throw (ConnectionException) e;
            } else {
                throw new ConnectionException(e, "");
            }
        }
        // The policy sees the total buffered size and may force a flush the caller did not
        // request.
        if (flushPolicy != null)
            flush = flush || flushPolicy.shouldFlush(this, buffer.bytes.getCount());
        if (flush)
            flushBuffer();
    }

    private void writeSequence(byte[] buf, int offset) {
        // Big-endian low 16 bits; for example, 300 gives bytes 1 and 44.
        buf[offset] = (byte) (sequence >> 8 & 255);
        buf[offset + 1] = (byte) (sequence & 255);
    }

    /**
     * Copies the content, before any trailer is added, into a frame of its own: a 3-byte header
     * with flags 2 and length content+2, the 2-byte sequence, then the content. It overwrites slot
     * sequence % pendingBlocks.length, so sequence 6 with 4 slots goes to slot 2.
     */
    private void storePending() {
        int msgLength = buffer.bytes.getCount() - (headerEnd + headerLength);
        int slot = sequence % pendingBlocks.length;
        byte[] data = new byte[msgLength + 5];
        FrameHeader.write(data, 0, 2, msgLength + 2);
        writeSequence(data, 3);
        System.arraycopy(buffer.bytes.getBuffer(), headerEnd + headerLength, data, 5, msgLength);
        pendingBlocks[slot] = data;
    }

    /**
     * Write a document start.
     */
    public final synchronized void startDocument() {
        // Sends a one-entry list holding the byte 2 as its own frame and flushes it at once.
        reserveHeader();
        writeListSize(1);
        buffer.write(2);
        finish(true);
    }

    /**
     * Write a stream start: a fixed prefix followed by a header
     * naming the server and the resource.
     */
    public final synchronized void startStream(String serverName, String resource) {
        // Discards anything buffered. The 4-byte prefix comes before the first reserved header, so
        // it sits outside any frame.
        resetBuffer();
        byte[] hdr = {'W', 'A', 1, 6};
        buffer.write(hdr);
        reserveHeader();
        StanzaAttribute[] attrs = {new StanzaAttribute("to", serverName), new StanzaAttribute("resource", resource)};
        // 5 counts the leading byte 1 plus a key and a value for each of the two attributes.
        writeListSize(5);
        buffer.write(1);
        writeAttributes(attrs);
        finish(false);
    }

    /**
     * Walks the tree depth first and fails on the first jid or to value that isValidJid rejects.
     * Only children are walked, not childSource.
     */
    private boolean isValidTree(StanzaNode stanza) {
        if (stanza == null)
            return true;
        if (stanza.attributes != null) {
            for (int i = 0; i < stanza.attributes.length; i++) {
                StanzaAttribute attr = stanza.attributes[i];
                if ((attr.key.equals("jid") || attr.key.equals("to")) &&
                        !isValidJid(attr.value))
                    return false;
            }

        }
        if (stanza.children == null)
            return true;
        for (int i = 0; i < stanza.children.length; i++) {
            if (!isValidTree(stanza.children[i]))
                return false;
        }

        return true;
    }

    private static boolean isValidJid(String jid) {
        // With an @, rejects values containing @invalid or @none.us; without one, rejects values
        // containing those strings minus the @, such as a bare none.us.
        if (jid.indexOf("@") != -1)
            return jid.indexOf("@invalid") == -1 &&
                    jid.indexOf("@none.us") == -1;

        return jid.indexOf("@invalid".substring(1)) == -1 &&
                jid.indexOf("@none.us".substring(1)) == -1;
    }

    public final synchronized void write(StanzaNode stanza) {
        writeNode(stanza, 1);
    }

    public final synchronized void write(StanzaNode stanza, boolean timeCritical) {
        // timeCritical true sets option bit 1, which is an immediate flush; false leaves flushing
        // to the policy.
        writeNode(stanza, (timeCritical ? 1 : 0));
    }

    @SneakyThrows
    public final synchronized void writeNode(StanzaNode stanza, int options) {
        try {
            // Bit 1 flushes to out afterwards, and bit 2 flushes the compressor block first. A
            // null stanza yields a frame with no content.
            boolean flushNow = (options & 0x1) != 0;
            boolean timeCritical = (options & 0x2) != 0;
            // Validation runs before the header is reserved, so a rejected tree adds nothing; the
            // exception is reported and wrapped below.
            if (validateJids && !isValidTree(stanza)) {
                throw new IllegalArgumentException("Attempted to write a node with an invalid JID");
            }
            reserveHeader();
            if (stanza == null) {
                flushMessage(flushNow, 0);
                return;
            }
            if (alwaysFlush || timeCritical)
                buffer.flushBlock();
            writeTree(stanza);
            // A split tree ends with a final chunk and an empty end frame instead of a normal
            // message.
            if (pending) {
                flushPending(flushNow, true);
                return;
            }
            finish(flushNow);
            return;
        } catch (Throwable e) {
            if (e instanceof IOException) {
                AppUtils.logEntry(6472736746571824864L, new Object[]{e});
                throw e;
            }
            Checks.reportFailure(-5285035536883195163L,
                    new Object[]{new StringBuffer().append(stanza.tag).toString(),
                            new StringBuffer().append(buffer.bytes.getCount() - headerEnd - headerLength).toString()}, e);
            if (e instanceof ConnectionException) {
                throw (ConnectionException) e;
            } else {
                throw new ConnectionException(e, "");
            }
        }
    }

    private void writeTree(StanzaNode stanza) {
        // One entry for the tag, two per attribute, one for content or stream, and one for
        // children; for example, two attributes plus content give 6.
        writeListSize(1 + (stanza.attributes == null ? 0 : stanza.attributes.length) * 2 + ((stanza.children == null && stanza.childSource == null) ? 0 : 1) + ((stanza.content == null && stanza.stream == null) ? 0 : 1));
        writeString(stanza.tag, false);
        writeAttributes(stanza.attributes);
        if (stanza.content != null) {
            writeBytes(stanza.content, false);
        } else if (stanza.stream != null) {
            writeStream(stanza.stream, stanza.streamLength);
        }
        if (stanza.children != null) {
            writeListSize(stanza.children.length);
            for (int i = 0; i < stanza.children.length; i++) {
                writeTree(stanza.children[i]);
                // Once the bytes since the header start reach flushThreshold, the frames so far
                // are closed and flushed.
                if (flushThreshold > 0 &&
                        buffer.bytes.getCount() - headerEnd >= flushThreshold) {
                    flushPending(true, false);
                }
            }
        }
        if (stanza.childSource != null) {
            // Only getNumElems nodes are read; null nodes are skipped, and a count of zero writes
            // no list.
            int count = stanza.childSource.getNumElems();
            if (count > 0) {
                writeListSize(count);
                for (int i = 0; i < count; i++) {
                    StanzaNode n = stanza.childSource.readNext();
                    if (n != null) {
                        writeTree(n);
                        if (flushThreshold > 0 &&
                                buffer.bytes.getCount() - headerEnd >= flushThreshold) {
                            flushPending(true, false);
                        }
                    }
                }

            }
        }
    }

    /**
     * Values use isBytes true so that digit strings can be packed into nibbles.
     */
    private void writeAttributes(StanzaAttribute[] attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.length; i++) {
                writeString(attrs[i].key, false);
                writeString(attrs[i].value, true);
            }

        }
    }

    /**
     * Write out a string
     */
    private void writeString(String content, boolean isBytes) {
        try {
            // Dictionary hits become token bytes. Other strings with an @ past index 0 become
            // qualified names, and the rest become length-prefixed bytes from Log.encode.
            Integer n = (Integer) tokenMap.get(content);
            if (n == null) {
                int dotpos = content.indexOf('@');
                if (dotpos > 0) {
                    String tag = content.substring(dotpos + 1);
                    String qualifier = content.substring(0, dotpos);
                    writeQualifiedName(qualifier, tag);
                } else if (isBytes) {
                    writeBytes(Log.encode(content), true);
                } else {
                    writeBytes(Log.encode(content), false);
                }
            } else {
                int tokenNo = n.intValue();
                // Subtract 256; the quotient picks prefix 236 to 239 and the remainder follows.
                // For example, attrTags index 300 is stored as 556 and gives 237 and 44; an index
                // of 1024 or more throws.
                if (tokenNo >= 256) {
                    tokenNo -= 256;
                    int page = tokenNo / 256;
                    tokenNo %= 256;
                    switch (page) {
                        case 0: // '\0'
                            page = 236;
                            break;

                        case 1: // '\001'
                            page = 237;
                            break;

                        case 2: // '\002'
                            page = 238;
                            break;

                        case 3: // '\003'
                            page = 239;
                            break;

                        default:
                            throw new IllegalArgumentException("Double byte dictionary token out of range");
                    }
                    writeToken(page);
                    writeToken(tokenNo);
                } else {
                    writeToken(tokenNo);
                }
            }
        } catch (Exception e) {
            if (e instanceof UnsupportedEncodingException)
                throw new RuntimeException(e.getMessage());
            throw e;
        }
    }

    private void writeQualifiedName(String prefix, String src) {
        // Writes marker 250, then the parts before and after the first @ through writeString, so
        // each part may be a token and a further @ splits again; a null prefix becomes token 0.
        buffer.write(250);
        if (prefix != null)
            writeString(prefix, true);
        else
            writeToken(0);
        writeString(src, false);
    }

    @SneakyThrows
    private void writeToken(int n) {
        if (n < 0 || n > 255)
            throw new IOException("invalid token");
        buffer.write((byte) n);
    }

    private void writeBytes(byte[] stream, boolean isHex) {
        byte[] data = stream;
        int len = stream.length;
        // Prefixes are 254 plus 4 bytes from 1,048,576 up, 253 plus 3 bytes from 256 up, and
        // otherwise 252 plus 1 byte.
        if (len >= 0x100000) {
            buffer.write(254);
            writeInt(len);
        } else if (len >= 256) {
            buffer.write(253);
            writeMedium(len);
        } else {
            byte[] packed = null;
            // Under 128 bytes, numeric packing is tried before hex; on success packDigits has
            // already written its own header, and the packed bytes replace the data.
            if (isHex && len < 128) {
                packed = packDigits(255, stream);
                if (packed == null)
                    packed = packDigits(251, stream);
            }
            if (packed == null) {
                buffer.write(252);
                writeByte(len);
            } else {
                data = packed;
            }
        }
        // Data that would reach flushThreshold is written in threshold-sized slices, each preceded
        // by flushPending so that each lands in its own frame; for example, 10000 bytes at 4096
        // give 4096, 4096 and 1808.
        if (flushThreshold > 0 &&
                buffer.bytes.getCount() - headerEnd +
                        data.length >= flushThreshold) {
            int i = 0;
            do {
                if (i >= data.length)
                    break;
                flushPending(i != 0, false);
                buffer.write(data, i, Math.min(data.length - i, flushThreshold));
                i += flushThreshold;
            } while (true);
        } else {
            buffer.write(data);
        }
    }

    /**
     * Uses the same length prefix as writeBytes, then copies exactly length bytes in pieces of
     * flushThreshold, or 4096 when splitting is off. An early end of stream throws IOException.
     */
    @SneakyThrows
    private void writeStream(InputStream stream, int length) {
        if (length >= 0x100000) {
            buffer.write(254);
            writeInt(length);
        } else if (length >= 256) {
            buffer.write(253);
            writeMedium(length);
        } else {
            buffer.write(252);
            writeByte(length);
        }
        AppUtils.logEntry(-4023161954879434680L, new Object[]{new StringBuffer().append(length).toString()});
        int count = (flushThreshold > 0) ? flushThreshold : 4096;
        for (boolean first = true; length > 0; first = false) {
            if (flushThreshold > 0)
                flushPending(!first, false);
            int c = buffer.copyFrom(stream, Math.min(length, count));
            if (c == -1)
                throw new IOException("unexpected eof writing from stream");
            length -= c;
        }

    }

    private void writeByte(int value) {
        buffer.write(value & 255);
    }

    private void writeShort(int value) {
        writeShort(buffer, value);
    }

    private void writeMedium(int value) {
        writeMedium(buffer, value);
    }

    private void writeInt(int value) {
        writeInt(buffer, value);
    }

    @SneakyThrows
    private static void writeShort(OutputStream out, int value) {
        out.write(value >> 8 & 255);
        out.write(value & 255);
    }

    @SneakyThrows
    private static void writeMedium(OutputStream out, int value) {
        // The high byte is masked with 0xF0000, keeping 20 bits; for example, 0x12345 gives 0x01,
        // 0x23, 0x45.
        out.write((value & 983040) >> 16);
        out.write(value >> 8 & 255);
        out.write(value & 255);
    }

    @SneakyThrows
    private static void writeInt(OutputStream out, int value) {
        out.write((value & 2130706432) >> 24);
        out.write(value >> 16 & 255);
        out.write(value >> 8 & 255);
        out.write(value & 255);
    }

    private void writeListSize(int len) {
        // For example, 300 gives 249, 1, 44; sizes above 65535 lose their high bits in writeShort.
        if (len == 0) {
            buffer.write(0);
        } else if (len < 256) {
            buffer.write(248);
            writeByte(len);
        } else {
            buffer.write(249);
            writeShort(len);
        }
    }

    /**
     * Packs two characters per byte, high nibble first, and pads an odd count with 15. On success
     * it writes op and then a byte with bit 7 for an odd count and the packed length in the rest;
     * for example, 123 with op 255 gives 130, then 0x12 and 0x3F. Any character the op cannot
     * encode returns null with nothing written.
     */
    private byte[] packDigits(int op, byte[] data) {
        int n = data.length;
        if (n >= 128) {
            return null;
        }
        byte[] packed = new byte[(n + 1) / 2];
        for (int i = 0; i < n; i++) {
            int v = packDigit(op, data[i]);
            if (v == -1) {
                packed = null;
                break;
            }
            packed[i / 2] |= (byte) (v << 4 * (1 - i % 2));
        }
        if (packed != null) {
            if (n % 2 == 1) {
                packed[packed.length - 1] |= 15;
            }
            buffer.write(op);
            writeByte((n % 2) << 7 | packed.length);
        }
        return packed;
    }

    private static int packDigit(int op, int c) {
        int v;
        switch (op) {
            case 251:
                v = packHexDigit(c);
                break;

            case 255:
                v = packNumericDigit(c);
                break;

            default:
                v = -1;
                break;
        }
        return v;
    }

    private static int packNumericDigit(int c) {
        int v;
        // '-' maps to 10 and '.' to 11, after the ten digits.
        switch (c) {
            case 45: // '-'
            case 46: // '.'
                v = (10 + c) - 45;
                break;

            case 48: // '0'
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
            case 57: // '9'
                v = c - 48;
                break;

            default:
                v = -1;
                break;
        }
        return v;
    }

    private static int packHexDigit(int c) {
        int v;
        // Only uppercase A to F are accepted, as 10 to 15.
        switch (c) {
            case 48: // '0'
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
            case 57: // '9'
                v = c - 48;
                break;

            case 65: // 'A'
            case 66: // 'B'
            case 67: // 'C'
            case 68: // 'D'
            case 69: // 'E'
            case 70: // 'F'
                v = (10 + c) - 65;
                break;

            default:
                v = -1;
                break;
        }
        return v;
    }

    /**
     * When true, each writeNode call flushes the compressor block before the tree, as bit 2 does.
     */
    private static boolean alwaysFlush = false;

    private WbxmlWriter(OutputStream out, String[] addrTags, String[] attrTags) {
        this.out = out;
        buffer = new FrameBuffer(handler);
        reserveHeader();
        int dictSize = addrTags.length + attrTags.length;
        // A capacity of 4/3 of the entry count keeps the table under Hashtable's default 0.75 load
        // factor while it is filled.
        tokenMap = new Hashtable((4 * dictSize) / 3 + 1);
        for (int idx = 0; idx < addrTags.length; idx++)
            if (addrTags[idx] != null)
                tokenMap.put(addrTags[idx], new Integer(idx));

        // This loop runs last, so a string in both arrays keeps its attrTags number; null entries
        // are skipped.
        for (int idx = 0; idx < attrTags.length; idx++)
            if (attrTags[idx] != null)
                tokenMap.put(attrTags[idx], new Integer(idx + 256));

    }

    public WbxmlWriter(OutputStream out, String[] addrTags, String[] attrTags, int outgoingChunk, FlushPolicy flushPolicy) {
        this(out, addrTags, attrTags);
        // Splitting is enabled with a fixed 4096-byte threshold.
        flushThreshold = 4096;
        this.flushPolicy = flushPolicy;
    }

}
