/*
 * Reads a JPEG header to fill a MediaEntry2 with its dimensions, frame type, maximum sampling
 * block size and the position of the APP1 segment. readFile reads from a file connection and
 * readBytes from an array. Both delegate to readStream, log failures and return null on error.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class MediaCache2 {

    /**
     * Turns end of stream into an EOFException, so the header parsing below never sees -1 as data.
     */
    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) throw new EOFException("unexpected EOF");
        return b;
    }

    /**
     * Big-endian unsigned 16-bit value, as JPEG stores it: bytes 0x01 0x2C give 300.
     */
    private static int readUnsignedShort(InputStream in) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        if (b1 == -1 || b2 == -1) throw new EOFException("EOF in jpeg number parsing");
        return (b1 << 8) | b2;
    }

    public static MediaEntry2 readFile(String path) {
        InputStream raw = null;
        InputStream buf = null;
        FileConnection conn = null;
        try {
            conn = AppUtils.openFileConnection(path, Connector.READ);
            long len = conn.fileSize();
            raw = conn.openInputStream();
            // The wrapper is built with the file length capped at 1024, while readStream still
            // receives the full length.
            buf = new LimitedInputStream(raw, (int) Math.min(len, 1024));
            return readStream(buf, len);
        } catch (Throwable e) {
            AppUtils.logEntry(-4061560420513976298L, new Object[] { path + "", e });
            return null;
        } finally {
            // Closes the wrapper, then the raw stream, then the connection; an exception during
            // the scan still reaches these closes.
            AppUtils.closeInput(buf);
            AppUtils.closeInput(raw);
            AppUtils.closeConnection(conn);
        }
    }

    public static MediaEntry2 readBytes(byte[] data, int offset, int length) {
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(data, offset, length);
            return readStream(bais, length);
        } catch (Throwable e) {
            AppUtils.logEntry(179096789867236270L, new Object[] { e });
            return null;
        } finally {
            AppUtils.closeInput(bais);
        }
    }

    // Scans the JPEG markers up to the frame header (SOF0-SOF2), remembering where the APP1 segment lies.
    public static MediaEntry2 readStream(InputStream in, long length) throws IOException {
        MediaEntry2 entry = new MediaEntry2();
        entry.fileLength = length;
        entry.exifOffset = -1;
        try {
            // Rejects data that does not begin with the SOI marker FF D8.
            if (readByte(in) != 0xFF || readByte(in) != 0xD8) {
                AppUtils.logEntry(-7363935131330231861L, new Object[0]);
                return null;
            }
            // Counts bytes consumed so far, starting at 2 after the SOI, so the offsets derived
            // from it are zero-based from the start of the image.
            long streamPos = 2;
            boolean lastWasFF = false;
            int next;
            while ((next = in.read()) != -1) {
                streamPos++;
                // A 0xFF byte sets the flag and reaches case 0xFF, which keeps it set, so runs of
                // fill bytes are passed over. The byte after them is treated as the marker.
                if (!lastWasFF) {
                    lastWasFF = next == 0xFF;
                }
                if (lastWasFF) {
                    switch (next) {
                        // FF 00 is a stuffed zero byte, not a marker.
                        case 0: lastWasFF = false; break;
                        case 0xC0: case 0xC1: case 0xC2: {
                            entry.baseline = (next == 0xC0 || next == 0xC1);
                            entry.progressive = (next == 0xC2);
                            // Skips the segment length and the precision byte. The frame header
                            // stores height before width.
                            readUnsignedShort(in);
                            readByte(in);
                            entry.height = readUnsignedShort(in);
                            entry.width = readUnsignedShort(in);
                            int components = readByte(in);
                            int maxH = 0, maxV = 0;
                            // Each component carries an id byte, a sampling byte (horizontal
                            // factor in the high nibble, vertical in the low nibble) and a
                            // quantisation table byte.
                            for (int i = 0; i < components; i++) {
                                readByte(in);
                                int h = readByte(in);
                                int hi = (h & 0xF0) >> 4;
                                int lo = h & 0x0F;
                                maxH = Math.max(hi, maxH);
                                maxV = Math.max(lo, maxV);
                                readByte(in);
                            }
                            // Sampling factors are scaled to pixels by 8. For example, factors of
                            // Y 2x2 and chroma 1x1 give 16 by 16.
                            entry.sampledWidth = maxH << 3;
                            entry.sampledHeight = maxV << 3;
                            return entry;
                        }
                        case 0xFF: break;
                        default: {
                            lastWasFF = false;
                            // The stored length counts its own two bytes, so they are subtracted
                            // to get the payload size.
                            int segLength = readUnsignedShort(in) - 2;
                            // streamPos points at the marker byte, and the payload begins two
                            // bytes later. For FF D8 FF E1 followed by a length, streamPos is 4
                            // and segStart is 6.
                            long segStart = streamPos + 2;
                            AppUtils.skipFully(in, segLength);
                            streamPos = segStart + segLength;
                            if (next == 0xE1) {
                                entry.exifOffset = segStart;
                                entry.exifLength = segLength;
                            }
                        }
                    }
                }
            }
            // The stream ended before any SOF0 to SOF2 frame header was found.
            return null;
        } catch (IOException e) {
            AppUtils.logEntry(-4522723758681709479L, new Object[] { e });
            throw e;
        } catch (Throwable e) {
            AppUtils.logEntry(-5023226354351839227L, new Object[] { e.toString() + "" });
            return null;
        }
    }
}
