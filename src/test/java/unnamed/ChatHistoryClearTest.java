package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Issue 14: clearing a chat's history (ClearHistoryAction's packet 78 to the background) drops that chat's
 * messages and no other chat's.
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
    public void clearingAChatDropsItsMessagesOnly() throws Exception {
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
    }
}
