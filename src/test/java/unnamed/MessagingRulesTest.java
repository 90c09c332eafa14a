package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the messages in the background: receipts move an own message's state forward only,
 * the unread count of a chat, and the messages kept unsent are handed to the send queue at a login.
 */
public class MessagingRulesTest {

    private static MainController controller;

    @BeforeClass
    public static void background() throws Exception {
        PhoneTestSetup.install();
        PrivacyStore.init();
        CryptoUtil.setProvider(CryptoHelper.getInstance()); // as ChatSessionManager does at the start
        controller = MainController.getInstance();
        controller.chatDb = new MessagingService(null, null);
        controller.sessionHandler = new OutgoingQueue();
    }

    /** The stored state of the message, once the queued status writes are done. */
    private static int storedStatus(MessageKey key) {
        controller.chatDb.flush();
        return controller.chatDb.getMessage(key, false).status;
    }

    private static DeliveryOptions receiptFrom(String jid) {
        DeliveryOptions options = new DeliveryOptions();
        options.from = jid;
        return options;
    }

    @Test
    public void receiptsMoveTheStateOfAnOwnMessageForwardOnly() throws Exception {
        String jid = "4915100000001@" + AppConstants.serverHost;
        Message own = new Message(jid, "hello", null);
        assertTrue(controller.chatDb.putMessageAndWait(own, null, null));
        String[] ids = new String[] { own.key.id };

        controller.onMessageReceived(own.key, null, null, 0);
        assertEquals(4, storedStatus(own.key));           // at the server
        controller.onRead(receiptFrom(jid), ids, 0L);
        assertEquals(13, storedStatus(own.key));          // read, before its delivery receipt came
        controller.onDelivered(receiptFrom(jid), ids, 0L);
        assertEquals(13, storedStatus(own.key));          // the late delivery receipt does not go back
        controller.onMessageReceived(own.key, null, null, 0);
        assertEquals(13, storedStatus(own.key));          // nor does a repeated server ack
        controller.onPlayed(receiptFrom(jid), ids, 0L);
        assertEquals(8, storedStatus(own.key));           // played ranks above read
    }

    @Test
    public void anIncomingMessageCountsAsUnreadUntilTheChatIsReadOrAnswered() throws Exception {
        String jid = "4915100000002@" + AppConstants.serverHost;
        ChatStore chats = new ChatStore("4915100000000@" + AppConstants.serverHost, new ContactCache(new CdbIndex2()));
        for (int i = 0; i < 2; i++) {
            Message in = new Message(new MessageKey(jid, false, "in-" + i));
            in.setText("hi");
            in.flags = 0x80; // not yet seen
            chats.onMessage(in);
        }
        assertEquals(2, chats.getEntry(jid).getUnreadCount());
        chats.updateEntryFlags(new MessageKey(jid, false, "in-1"), 0); // the chat was opened: the last one seen
        assertEquals(0, chats.getEntry(jid).getUnreadCount());

        Message in = new Message(new MessageKey(jid, false, "in-2"));
        in.setText("still there?");
        in.flags = 0x80;
        chats.onMessage(in);
        Message reply = new Message(jid, "yes", null);
        chats.onMessage(reply);
        assertEquals(0, chats.getEntry(jid).getUnreadCount()); // answering reads the chat, the own one not counted
    }

    @Test
    public void aMessageLeftUnsentIsHandedToTheSendQueueOnceAtTheNextLogin() throws Exception {
        String jid = "4915100000003@" + AppConstants.serverHost;
        Message unsent = new Message(jid, "sent while offline", null);
        assertTrue(controller.chatDb.putMessageAndWait(unsent, null, null));
        controller.groups = new ExpiringCache();
        controller.sendQueue = new SendQueue(); // paused: no connection state yet
        ChatStore chats = new ChatStore(null, null);
        controller.chatStore = chats;

        // the chats are loaded at the start, the same chat again later: the message is queued once
        chats.loadEntry(controller.chatDb, new ChatEntry(jid, false));
        chats.loadEntry(controller.chatDb, new ChatEntry(jid, false));
        assertEquals(1, controller.sessionHandler.countByName(jid));

        controller.logout(); // logged in
        assertEquals(1, controller.sendQueue.size());
        assertTrue(controller.sendQueue.hasTask(unsent.key));
        controller.onMessageReceived(unsent.key, null, null, 0); // the server took it
        controller.chatDb.flush();
        controller.logout(); // logged in again after a drop: nothing is sent twice
        assertEquals(1, controller.sendQueue.size());
    }
}
