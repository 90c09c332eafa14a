package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;

import org.junit.Test;

public class CodecStreamsTest {

    static {
        PhoneTestSetup.install();   // the phone's folder properties, before AppPaths loads
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 37 + 251);
        }
        return b;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[7];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void base64RoundTripsEveryPaddingLength() {
        for (int n = 0; n <= 6; n++) {
            byte[] data = bytes(n);
            String text = new String(Base64Codec.encode(data));
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), text);
            assertArrayEquals("length " + n, data, Base64Codec.decode(text));
        }
    }

    @Test
    public void base64DecodeSkipsWhitespaceAndRefusesOtherCharacters() {
        assertArrayEquals("hello".getBytes(), Base64Codec.decode("aGVs\r\nbG8="));
        try {
            Base64Codec.decode("aGV$bG8=");
            fail("a '$' was decoded");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void urlSafeBase64UsesTheUrlAlphabet() {
        byte[] data = new byte[] {(byte) 0xfb, (byte) 0xff, (byte) 0xbf, 0x3e};
        String text = new String(UrlSafeBase64.encode(data));
        assertEquals(-1, text.indexOf('+'));
        assertEquals(-1, text.indexOf('/'));
        assertArrayEquals(data, java.util.Base64.getUrlDecoder().decode(text));
    }

    @Test
    public void compressedOutputInflatesBack() throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 400; i++) {
            sb.append("message ").append(i % 17).append(' ');
        }
        byte[] data = sb.toString().getBytes("UTF-8");
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        CompressingOutputStream out = new CompressingOutputStream(sink, new DeflaterCore(0, 11, -1));
        out.write(data, 0, 1000);
        out.write(data[1000]);
        out.write(data, 1001, data.length - 1001);
        out.close();
        byte[] packed = sink.toByteArray();
        assertTrue("not compressed: " + packed.length, packed.length < data.length / 2);

        Inflater inflater = new Inflater();
        inflater.setInput(packed);
        byte[] unpacked = new byte[data.length + 10];
        int n = inflater.inflate(unpacked);
        assertTrue(inflater.finished());
        assertEquals(data.length, n);
        assertArrayEquals(data, java.util.Arrays.copyOf(unpacked, n));
    }

    @Test
    public void aRawDeflateDownloadInflatesFromItsStart() throws IOException {
        byte[] data = "language pack entries, language pack entries".getBytes("UTF-8");
        java.util.zip.Deflater deflater = new java.util.zip.Deflater(9, true); // no zlib header
        deflater.setInput(data);
        deflater.finish();
        byte[] packed = new byte[200];
        packed = java.util.Arrays.copyOf(packed, deflater.deflate(packed));
        ResettableInputStream in = new ResettableInputStream(new ByteArrayInputStream(packed)); // as ResourceDownloader
        int window = AppUtils.readDeflateWindowSize(in);
        assertArrayEquals(data, readAll(new DeflateInputStream(in, new DeflateWindow(window))));
    }

    @Test
    public void compressingStreamRefusesWritesAfterClose() throws IOException {
        CompressingOutputStream out = new CompressingOutputStream(new ByteArrayOutputStream(), new DeflaterCore(0, 11, -1));
        out.write(new byte[] {1, 2, 3});
        out.close();
        try {
            out.write(4);
            fail("written after the stream finished");
        } catch (IOException expected) {
        }
    }

    @Test
    public void messageRoundTripsThroughByteCodec() {
        Packet packet = new Packet();
        packet.setKey("k\u00e9y");
        KeyBundle bundle = new KeyBundle();
        bundle.setJid("123@g.us");
        bundle.setSeed(bytes(300));
        packet.setHeader(bundle);

        Packet back = Packet.parseFrom(ByteCodec.toBytes(packet));
        assertEquals("k\u00e9y", back.getKey());
        assertEquals("123@g.us", back.getHeader().getSenderJid());
        assertArrayEquals(bytes(300), back.getHeader().getPayload());
        assertFalse(back.hasBody());
    }

    @Test
    public void fieldReaderSkipsUnknownFieldsAndRefusesCutInput() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Output out = new Output(buf);
        out.writeUInt32(11, 300);              // unknown varint field
        out.writeDouble(12, 2.5);               // unknown 64-bit field
        out.writeString(1, "key");
        byte[] data = buf.toByteArray();

        Packet packet = Packet.parseFrom(data);
        assertEquals("key", packet.getKey());
        assertEquals(2, packet.unknownFields.size());

        byte[] cut = java.util.Arrays.copyOf(data, data.length - 2);
        try {
            Packet.parseFrom(cut);
            fail("a cut message was read");
        } catch (CodecException expected) {
        }
    }

    @Test
    public void chunkedOutputReadsBackThroughChunkedInput() throws IOException {
        byte[] data = bytes(2500);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ChunkedOutputStream out = new ChunkedOutputStream(wire, 1024);
        out.write(data, 0, 10);
        out.write(data[10]);
        out.flush();
        out.write(data, 11, data.length - 11);
        out.close();
        String text = new String(wire.toByteArray(), "ISO-8859-1");
        assertTrue(text.startsWith("a\r\n"));
        assertTrue(text.endsWith("\r\n0\r\n\r\n"));

        ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream(wire.toByteArray()));
        assertArrayEquals(data, readAll(in));
        assertEquals(-1, in.read());
    }

    @Test
    public void chunkedInputRefusesBadSizeAndCutBody() throws IOException {
        try {
            readAll(new ChunkedInputStream(new ByteArrayInputStream("zz\r\nabc".getBytes())));
            fail("bad chunk size was read");
        } catch (IOException expected) {
            assertFalse(expected instanceof EOFException);
        }
        try {
            readAll(new ChunkedInputStream(new ByteArrayInputStream("5\r\nab".getBytes())));
            fail("cut chunk was read");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void aResetWithNoMarkOnAPlainStreamFailsAndKeepsTheStream() throws Exception {
        BufferedReadStream in = new BufferedReadStream(256, new ByteArrayInputStream(new byte[] { 1, 2, 3 }), null);
        assertEquals(1, in.read());
        try {
            in.reset();
            fail("reset with no mark");
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
        }
        assertEquals(2, in.read());
    }
}
