package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/** The phone book changes while the program runs (ContactSyncer, SyncSession). */
public class ContactChangesTest {

    /** A second change while one waits to be synced reindexes the phone book: the new index takes the old one's place. */
    @Test(timeout = 20000)
    public void theReindexedPhoneBookIndexIsInPlaceForTheLists() throws Exception {
        File root = PhoneTestSetup.install();
        Files.write(new File(root, "c/private/WA_pim_index4").toPath(), new byte[32]); // the first sync's index
        File book = File.createTempFile("contacts", ".txt");
        Files.write(book.toPath(), "Bob\t+4915100000002\nDora\t+4915100000078\nCarla\t+4915100000099\n".getBytes("UTF-8"));
        System.setProperty("pim.contacts", book.getPath());
        ContactSyncer syncer = new ContactSyncer(null, null);
        SyncSession session = new SyncSession(syncer);
        syncer.setTransport(session);
        session.connect(); // the phone book is open: the syncer is ready
        Method queueIfBusy = ContactSyncer.class.getDeclaredMethod("queueIfBusy", boolean.class);
        queueIfBusy.setAccessible(true);
        queueIfBusy.invoke(syncer, true); // the poll's first changed contact (onUpdate) waits to be synced
        queueIfBusy.invoke(syncer, true); // the second one asks for a reindex
        syncer.resumeSync(); // the step the first one asked for ends: the reindex goes over the phone book
        while (syncer.getState() == ContactSyncer.RUNNING) {
            Thread.sleep(50L);
        }
        // the contacts tab reads the index (ContactList2.getItems)
        assertEquals(3, EntryLoader.loadEntries(0, 3, new Vector(), null, new ContactCache(new CdbIndexFactory())));
    }

    /** The contacts tab reads the index past a row it had read before: the next row gets its own contact. */
    @Test
    public void aRowReadBeforeLeavesTheNextRowsContactInPlace() throws Exception {
        File root = PhoneTestSetup.install();
        ContactCache cache = new ContactCache(new CdbIndexFactory());
        java.io.ByteArrayOutputStream index = new java.io.ByteArrayOutputStream();
        for (int i = 1; i <= 3; i++) {
            ItemWriter item = new ItemWriter();
            item.uid = "" + i;
            ItemWriter.write(item, new java.io.DataOutputStream(index));
            cache.putRecord(new CachedRecord("" + i, "Name " + i, new String[0], new byte[0], null));
        }
        Files.write(new File(root, "c/private/WA_pim_index4").toPath(), index.toByteArray());
        Vector rows = new Vector();
        rows.addElement(null);
        rows.addElement(cache.getRecord("2")); // the second row was read before
        assertEquals(3, EntryLoader.loadEntries(0, 3, rows, null, cache));
        assertEquals("3", ((CachedRecord) rows.elementAt(2)).key);
    }

    /** A favorite's number left the phone book: the sync of the change (its jid among the removed) takes it out of the favorites. */
    @Test(timeout = 20000)
    public void aFavoriteWhoseNumberLeftThePhoneBookIsNoFavoriteAnyMore() throws Exception {
        PhoneTestSetup.install();
        Favorites favorites = new Favorites();
        favorites.add("4915100000002@s.parlo.example"); // as the first sync found it
        favorites.save();
        Vector removed = new Vector();
        removed.addElement("4915100000002@s.parlo.example"); // ContactSyncer.handleRemoved: the jid of the number
        SyncListener relay = (SyncListener) Proxy.newProxyInstance(SyncListener.class.getClassLoader(),
                new Class[] { SyncListener.class }, (proxy, method, args) -> null); // the foreground's news left out
        new FileLoadTask(relay, new ContactCache(new CdbIndexFactory()), null, false, new Vector(), false, removed).execute();
        assertTrue(favorites.load());
        assertEquals(0, favorites.size());
    }
}
