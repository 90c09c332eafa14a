package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.BeforeClass;
import org.junit.Test;

public class CdbIndexTest {

    @BeforeClass
    public static void phone() {
        PhoneTestSetup.install();
    }

    private static CdbIndex3 open(String name) {
        return new CdbIndex2().openIndex(name, 3, new CacheOptions(), new CacheOptions(), null, 1024, 3600000L, false, -1);   // as MediaDownloadTask2 opens its index: no other MIDlet to ask
    }

    @Test
    public void recordsPutAreFoundAfterCloseAndReopen() {
        CdbIndex3 idx = open("t_reopen");
        for (int i = 0; i < 30; i++) {
            assertTrue(idx.put("jid" + i, "name " + i));
        }
        idx.put("jid3", "renamed");
        idx.delete("jid4");
        idx.close();

        idx = open("t_reopen");
        assertEquals("name 0", idx.get("jid0"));
        assertEquals("renamed", idx.get("jid3"));
        assertNull(idx.get("jid4"));
        assertEquals("name 29", idx.get("jid29"));
        assertNull(idx.get("jid30"));
        assertNull(idx.get("nobody"));
        idx.close();
    }

    @Test
    public void mergeKeepsEveryLiveRecord() {
        CdbIndex3 idx = open("t_merge");
        for (int i = 0; i < 50; i++) {
            idx.put("k" + i, "v" + i);
        }
        idx.delete("k7");
        assertTrue(idx.merge(false, false));
        idx.put("k50", "v50");                      // journal after the merge
        idx.delete("k8");
        assertTrue(idx.merge(false, false));        // second merge reads the first cdb too
        idx.close();

        idx = open("t_merge");
        for (int i = 0; i <= 50; i++) {
            if (i == 7 || i == 8) {
                assertNull("k" + i, idx.get("k" + i));
            } else {
                assertEquals("k" + i, "v" + i, idx.get("k" + i));
            }
        }
        assertNull(idx.get("k51"));
        idx.close();
    }

    @Test
    public void aJournalCutShortKeepsTheWholeRecords() throws Exception {
        CdbIndex3 idx = open("t_cut");
        idx.put("a", "first");
        idx.put("b", "second");
        idx.put("c", "third record");
        idx.close();

        File journal = null;
        File[] files = new File(PhoneTestSetup.root, "c/private/cdb").listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().equals("jnl_t_cut") && files[i].length() > 0 && (journal == null || files[i].length() > journal.length())) {
                journal = files[i];
            }
        }
        assertNotNull(journal);
        byte[] data = java.nio.file.Files.readAllBytes(journal.toPath());
        int cut = new String(data, "ISO-8859-1").indexOf("third record") + 3;
        RandomAccessFile raf = new RandomAccessFile(journal, "rw");
        raf.setLength(cut);                         // the last record and the clean-close trailer are lost
        raf.close();

        idx = open("t_cut");
        assertEquals("first", idx.get("a"));
        assertEquals("second", idx.get("b"));
        assertNull(idx.get("c"));
        idx.put("d", "after");
        idx.close();
        idx = open("t_cut");
        assertEquals("second", idx.get("b"));
        assertEquals("after", idx.get("d"));
        idx.close();
    }

    @Test
    public void aDeleteAloneInTheJournalStaysDeleted() {
        CdbIndex3 idx = open("t_del");
        idx.put("a", "b");
        assertTrue(idx.merge(false, false));
        idx.delete("a");
        idx.close();
        idx = open("t_del");
        assertNull(idx.get("a"));
        idx.close();
    }

    @Test(timeout = 10000)
    public void regeneratingSeveralIndexesComesToAnEnd() throws Exception {
        CdbIndex3 a = open("t_regen_a"), b = open("t_regen_b");
        new IndexRegenThread(new CdbIndex3[] { a, b, a }, 1).execute();
        a.close();
        b.close();
    }

    @Test
    public void aRecordTooLongToReadBackLeavesTheOthersReadable() {
        CdbIndex3 idx = open("t_long");
        idx.put("a", "first");
        char[] text = new char[10234];
        java.util.Arrays.fill(text, 'x');
        idx.put("long", new String(text));   // key and value each under the limit, together over it
        idx.put("b", "second");
        idx.close();
        idx = open("t_long");
        assertEquals("first", idx.get("a"));
        assertNull(idx.get("long"));   // refused when written
        assertEquals("second", idx.get("b"));
        idx.close();
    }
}
