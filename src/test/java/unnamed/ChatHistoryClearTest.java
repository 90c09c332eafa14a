package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Clearing a chat's history (ClearHistoryAction's packet 78 to the background) drops that chat's
 * messages and no other chat's; archiving all chats (packet 105) is stored with the chats.
 */
public class ChatHistoryClearTest {

    private static Vector stored(MessagingService db, String jid) {
        final Vector texts = new Vector();
        db.flush();
        db.readPairs(new ChatConsumer() {
            public void consume(Message msg) {
                texts.addElement(msg.getData());
            }
        }, jid);
        return texts;
    }

    @Test
    public void clearingAChatDropsItsMessagesOnlyAndArchivingAllIsStored() throws Exception {
        PhoneTestSetup.install();
        PrivacyStore.init();
        CryptoUtil.setProvider(CryptoHelper.getInstance()); // as ChatSessionManager does at the start
        MainController background = MainController.getInstance();
        background.chatDb = new MessagingService(null, null);
        background.chatStore = new ChatStore("4915100000000@" + AppConstants.serverHost, null);
        String cleared = "4915100000011@" + AppConstants.serverHost;
        String kept = "4915100000012@" + AppConstants.serverHost;
        for (int i = 0; i < 3; i++) {
            assertTrue(background.chatDb.putMessageAndWait(new Message(cleared, "to go " + i, null), null, null));
            assertTrue(background.chatDb.putMessageAndWait(new Message(kept, "to keep " + i, null), null, null));
        }
        assertEquals(3, stored(background.chatDb, cleared).size());

        background.dispatchPacket(AppUtils.encodeUtf8(cleared, false), (byte) 78);
        assertEquals(0, stored(background.chatDb, cleared).size());
        assertEquals(3, stored(background.chatDb, kept).size());
        assertTrue(background.chatDb.putMessageAndWait(new Message(cleared, "after", null), null, null));
        assertEquals("after", stored(background.chatDb, cleared).elementAt(0)); // the chat goes on empty

        // Archive all chats (RecordMaintenance.saveAll's packet 105, the cut-off time) is kept: after a restart the
        // chats silent since then are read archived, a chat with a newer message is not; with no time, none is
        byte[] time = new byte[8];
        AppUtils.writeLong(time, System.currentTimeMillis() + 1000L, 0);
        background.dispatchPacket(time, (byte) 105);
        Message newer = new Message(cleared, "newer", null);
        newer.timestamp = System.currentTimeMillis() + 2000L;
        assertTrue(background.chatDb.putMessageAndWait(newer, null, null));
        ChatStore restarted = new ChatStore("4915100000000@" + AppConstants.serverHost, null);
        restarted.loadAll(background.chatDb);
        assertTrue(restarted.getEntry(kept).isBroadcast()); // the archived flag, 0x800
        assertFalse(restarted.getEntry(cleared).isBroadcast());
        background.dispatchPacket(new byte[0], (byte) 105);
        restarted = new ChatStore("4915100000000@" + AppConstants.serverHost, null);
        restarted.loadAll(background.chatDb);
        assertFalse(restarted.getEntry(kept).isBroadcast());
    }
}
