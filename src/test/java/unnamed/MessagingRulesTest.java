package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the messages in the background: receipts move an own message's state forward only (a group's
 * once all its recipients sent theirs), the unread count of a chat, also of a chat loaded from the store at a
 * restart, the sender of a group's last message on its row.
 */
public class MessagingRulesTest {

    private static MainController controller;
    /** The contact names the chats are shown with. */
    private static ContactCache names;

    @BeforeClass
    public static void background() throws Exception {
        PhoneTestSetup.install();
        PrivacyStore.init();
        CryptoUtil.setProvider(CryptoHelper.getInstance()); // as ChatSessionManager does at the start
        controller = MainController.getInstance();
        controller.chatDb = new MessagingService(null, null);
        controller.sessionHandler = new OutgoingQueue();
        controller.groups = new ExpiringCache();
        CdbIndexFactory indexes = new CdbIndexFactory();
        controller.storedReceipts = new StoredReceiptStore(indexes, indexes.getConfig()); // as initialize makes it
        names = new ContactCache(new CdbIndex2());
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
    public void aGroupsMessageIsDeliveredAndReadOnceEveryRecipientTheServerCountedIs() throws Exception {
        String group = "4915100000001-1400000000@g.us";
        Message own = new Message(group, "hello all", null);
        assertTrue(controller.chatDb.putMessageAndWait(own, null, null));
        String[] ids = new String[] { own.key.id };
        controller.onMessageReceived(own.key, null, null, 2); // the server's ack: it went to two members
        controller.chatDb.flush(); // stored before the first receipt comes, as the network's round trip leaves it
        DeliveryOptions b = receiptFrom(group);
        b.participant = "4915100000002@" + AppConstants.serverHost;
        DeliveryOptions c = receiptFrom(group);
        c.participant = "4915100000003@" + AppConstants.serverHost;
        controller.onDelivered(b, ids, 0L);
        assertEquals(4, storedStatus(own.key));           // one of two: still only at the server
        controller.onDelivered(c, ids, 0L);
        assertEquals(5, storedStatus(own.key));
        controller.onRead(b, ids, 0L);
        assertEquals(5, storedStatus(own.key));
        controller.onRead(c, ids, 0L);
        assertEquals(13, storedStatus(own.key));
    }

    @Test
    public void anIncomingMessageCountsAsUnreadUntilTheChatIsReadOrAnswered() throws Exception {
        String jid = "4915100000002@" + AppConstants.serverHost;
        ChatStore chats = new ChatStore("4915100000000@" + AppConstants.serverHost, names);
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

    /** Packet 11 tells each state change of an own message; an older one's does not become the row's last. */
    @Test
    public void aRowKeepsItsNewestMessageWhenAnOlderOnesStateChanges() throws Exception {
        String jid = "4915100000004@" + AppConstants.serverHost;
        ChatStore chats = new ChatStore(null, names);
        Message first = new Message(jid, "x1 one", null);
        Message second = new Message(jid, "x2 two is newest", null);
        first.timestamp = 1000L;
        second.timestamp = 2000L;
        chats.onMessage(first);
        chats.onMessage(second);
        first.status = 13; // read: the receipts come back newest first
        second.status = 13;
        chats.onMessage(second);
        chats.onMessage(first);
        ChatEntry row = chats.getEntry(jid);
        assertEquals(second.key.id, row.remoteJid);
        assertEquals(2000L, row.timestamp);
        assertEquals("x2 two is newest", row.getPreviewText());
    }

    @Test
    public void aGroupsRowInTheChatsListHasTheSenderOfItsLastMessage() throws Exception {
        String group = "4915100000001-1400000001@g.us";
        String member = "4915100000002@" + AppConstants.serverHost;
        ChatStore chats = new ChatStore(null, names);
        chats.createEntryWith(group, "Trip", new String[] { member }); // the group, as the server tells it
        Message in = new Message(new MessageKey(group, false, "in-1"));
        in.participant = member; // as StanzaProcessor builds a group's message
        in.setText("hi");
        chats.onMessage(in);
        assertEquals(member, chats.getEntry(group).info.firstNick);
    }

    /** The chats as the chat list has them after a restart: the chat loaded from the store. */
    private static ChatStore loadedAgain(String jid) {
        ChatStore chats = new ChatStore(null, names);
        chats.loadEntry(controller.chatDb, new ChatEntry(jid, false));
        return chats;
    }

    @Test
    public void theUnreadCountOfAChatIsKnownAgainAfterARestartAndAReadChatStaysRead() throws Exception {
        String jid = "4915100000003@" + AppConstants.serverHost;
        controller.chatStore = new ChatStore(null, names);
        Message in = null;
        for (int i = 0; i < 2; i++) {
            in = new Message(new MessageKey(jid, false, "in-" + i));
            in.setText("hi");
            controller.deliverMessage(in); // stored unread
        }
        controller.chatDb.flush();
        assertEquals(2, loadedAgain(jid).getEntry(jid).getUnreadCount());

        in.flags &= ~0x80; // the foreground read the chat: packet 5, the last message seen
        controller.dispatchPacket(MessageCodec.sessionToBytes(new ClassInfoStream(in)), (byte) 5);
        controller.chatDb.flush();
        ChatStore chats = loadedAgain(jid);
        assertEquals(0, chats.getEntry(jid).getUnreadCount());
        Message next = new Message(new MessageKey(jid, false, "in-2"));
        next.setText("still there?");
        next.flags = 0x80;
        chats.onMessage(next);
        assertEquals(1, chats.getEntry(jid).getUnreadCount());
    }

    @Test
    public void anOwnPhotoWaitingForTheContactsKeysGoesOutWithItsUploadedFile() throws Exception {
        Message photo = new Message(new MessageKey("4915100000003@" + AppConstants.serverHost, true, "photo-1"));
        photo.mediaType = 1;
        photo.mimeType = "image/jpeg";
        assertTrue(controller.chatDb.putMessageAndWait(photo, null, null));
        java.lang.reflect.Field uploads = MainController.class.getDeclaredField("uploads");
        uploads.setAccessible(true);
        ((java.util.Hashtable) uploads.get(controller)).put(photo.key, photo); // as sendOwnMessage
        // the pre-key task is busy: what is to be encrypted waits in the queue
        controller.preKeyQueue = new MessageQueue();
        controller.keyStore = KeyManager.getInstance();
        controller.keyStore.preKeyTask = new MessageEncryptTask(photo, null);
        try {
            controller.onDownloadComplete(photo.key, null, "https://mmg.whatsapp.net/d/photo-1", 535, "aGFzaA==", 0, false, null);
            assertNotNull(controller.preKeyQueue.poll());
            // no session yet: once the contact's keys came, the photo goes again, still with its file
            controller.resend(new MessageMetaUpdater(photo));
            Message again = controller.preKeyQueue.poll();
            assertEquals("https://mmg.whatsapp.net/d/photo-1", again.mediaUrl);
            assertEquals("aGFzaA==", again.hash);
            assertNotNull(again.mediaKey);
        } finally {
            controller.keyStore.preKeyTask = null;
        }
    }
}
