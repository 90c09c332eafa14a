package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class BebCodecTest {

    private static byte[] sample() {
        BebWriter w = new BebWriter();
        w.startStruct("msg");
        w.writeBoolean("ok", true);
        w.writeUShort("port", 5222);
        w.writeULong("size", 0xfffffffeL);
        w.writeString("to", "123@s.example");
        w.writeUtf16String("name", "J\u00f6rg");
        w.endStruct();
        return w.out.toByteArray();
    }

    @Test
    public void structWrittenIsReadBackInOrder() {
        BebReader r = new BebReader(sample());
        assertEquals("msg", r.expectElement("msg", BebElement.Typ_StructPtr).name);
        assertTrue(r.expectElement("ok", BebElement.Typ_Boolean).getBoolean());
        assertEquals(5222, r.expectElement("port", BebElement.Typ_UShort).getChar());
        assertEquals(0xfffffffeL, r.expectElement("size", BebElement.Typ_ULong).getULong());
        assertEquals("123@s.example", r.expectElement("to", BebElement.Typ_CString).getString());
        assertEquals("J\u00f6rg", r.expectElement("name", BebElement.Typ_UTF16Z).getUtf16String());
        assertTrue(r.isGroupEnd());
        r.getEnd();
    }

    @Test
    public void writerRefusesValuesOutOfRangeAndEmptyStructs() {
        BebWriter w = new BebWriter();
        try { w.writeUShort("p", 70000); fail(); } catch (IllegalArgumentException expected) { }
        try { w.writeULong("s", -1L); fail(); } catch (IllegalArgumentException expected) { }
        try { w.writeByte(256); fail(); } catch (IllegalArgumentException expected) { }
        w.startStruct("empty");
        try { w.endStruct(); fail(); } catch (IllegalStateException expected) { }
    }

    @Test
    public void readerRefusesWrongNameAndTruncatedData() {
        BebReader r = new BebReader(sample());
        r.expectElement("msg", BebElement.Typ_StructPtr);
        try { r.expectElement("nope", BebElement.Typ_Boolean); fail(); } catch (Exception e) {
            assertTrue(e instanceof ServiceException);
        }
        byte[] data = sample();
        byte[] cut = new byte[data.length - 6];
        System.arraycopy(data, 0, cut, 0, cut.length);
        BebReader t = new BebReader(cut);
        try {
            for (int i = 0; i < 10; i++) t.nextElement();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
        }
    }

    @Test(timeout = 5000)
    public void anApplicationsDataIsReadPastTheFieldsItDoesNotName() throws Exception {
        BebWriter w = new BebWriter();
        w.startStruct("app");
        w.writeULong("uaid", 7);
        w.writeString("name", "Chat");
        w.endStruct();
        BebReader r = new BebReader(w.out.toByteArray());
        r.getStart(BebElement.Typ_StructPtr);
        assertEquals("Chat", new ApplicationData(r).name);
    }
}
