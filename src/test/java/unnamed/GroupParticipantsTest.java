package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The changes of a group's participants that the background hears (GroupListener) are kept in
 * the group's file, where the group screen reads them (ItemRefreshTask): a participant removed is gone,
 * one made admin is listed with the admins, one made a plain participant again with the others.
 */
public class GroupParticipantsTest {

    private static final String ME = "491510000011@" + AppConstants.serverHost;
    private static final String BEN = "491510000012@" + AppConstants.serverHost;
    private static final String CARL = "491510000013@" + AppConstants.serverHost;
    private static final String GROUP = "491510000011-1@g.us";

    private static Vector one(String jid) {
        Vector v = new Vector();
        v.addElement(jid);
        return v;
    }

    /** The group as the screen reads it from its file. */
    private static ChatUser stored(MainController controller) throws InterruptedException {
        ChatUser info = new ChatUser();
        boolean read = false;
        for (int i = 0; i < 50 && !read; i++) { // the change is written by the background's own threads
            controller.chatDb.flush();
            read = controller.chatDb.saveInfo(GROUP, info);
            if (!read) {
                Thread.sleep(100L);
            }
        }
        assertTrue(read);
        return info;
    }

    @Test
    public void aRemovedParticipantIsGoneAndAnAdminMadeOrUnmadeIsListedSo() throws Exception {
        PhoneTestSetup.install();
        CryptoUtil.setProvider(CryptoHelper.getInstance());
        MainController controller = MainController.getInstance();
        controller.chatDb = new MessagingService(null, null);
        controller.chatStore = new ChatStore(ME, null);
        controller.ownJid = ME;
        Hashtable members = new Hashtable();
        members.put(ME, "admin");
        members.put(BEN, "");
        members.put(CARL, "");
        controller.onGroupInfo(GROUP, ME, 1L, "Trip", 1L, members);
        DeliveryOptions fromGroup = new DeliveryOptions();
        fromGroup.from = GROUP;

        controller.onPromoted(fromGroup, one(BEN));
        controller.onRemoved(fromGroup, one(CARL), null);
        ChatUser info = stored(controller);
        assertTrue(info.copyAddresses().contains(BEN));
        assertFalse(info.copyNames().contains(BEN));
        assertFalse(info.copyNames().contains(CARL) || info.copyAddresses().contains(CARL));

        controller.onDemoted(fromGroup, one(BEN));
        info = stored(controller);
        assertTrue(info.copyNames().contains(BEN));
        assertFalse(info.copyAddresses().contains(BEN));
        assertTrue(info.copyAddresses().contains(ME));
    }
}
