package unnamed;

import java.util.Vector;

/**
 * Loads what the app keeps in memory of a chat when it starts: the newest
 * messages (the unread ones, at least the last one) for the chat list, the
 * own messages not yet sent (back into the outgoing queue) and the keys of
 * the newest received messages (to spot the ones the server sends again).
 */
final class CacheLoader extends NetTask {

    /** How many of the newest records are looked at for unsent messages. */
    private static final int SCAN_LIMIT = 50;

    private final OutgoingQueue outgoing;
    private final ExpiringCache received;
    private final MessagingService service;
    private final ChatState state;
    private final MessageRanker ranker;
    private final boolean receiptsSuppressed;
    private final ChatEntry entry;

    public CacheLoader(OutgoingQueue outgoing, ExpiringCache received, MessagingService service,
                       ChatState state, MessageRanker ranker, boolean receiptsSuppressed, ChatEntry entry) {
        super("load cache " + AppUtils.maskJid(entry.jid), null);
        this.outgoing = outgoing;
        this.received = received;
        this.service = service;
        this.state = state;
        this.ranker = ranker;
        this.receiptsSuppressed = receiptsSuppressed;
        this.entry = entry;
    }

    public final boolean run() {
        Vector messages = new Vector();
        // the newest message, and while it is an unread one the unread ones before it
        boolean unreadRun = true;
        String path = FileCache.dataFilePath(entry.jid);
        HistoryFileReader reader = new HistoryFileReader(entry.jid, 1);
        try {
            int scanned = 0;
            while (reader.hasMoreElements() && (scanned < SCAN_LIMIT || unreadRun)) {
                IndexRecord ir;
                if ((ir = reader.readEntry()) == null) {
                    break;
                }
                scanned++;
                int rank;
                if ((rank = ranker.rank(ir)) < 0) {
                    continue;
                }
                Message m;
                if ((m = GetMessageTask.readMessageAt(path, ir.offset, null)) == null) {
                    continue;
                }
                state.lastSeen = Math.max(state.lastSeen, m.timestamp);
                if (outgoing == null) {
                    // the foreground's load: the background's queues are not there
                } else if (m.key.fromMe) {
                    // own messages the server did not take yet are sent again
                    if ((m.status & 0xF) == 0 && rank == 0) {
                        outgoing.enqueueUnique(m, true);
                    }
                } else if (!receiptsSuppressed || !Message.isRead(m.status)) {
                    received.put(m.key, m, true);
                }
                boolean unread = !m.key.fromMe && (m.flags & 0x80) != 0;
                if (messages.size() == 0 || unreadRun && unread) {
                    messages.insertElementAt(m, 0);
                }
                unreadRun = unreadRun && unread;
            }
        } finally {
            reader.close();
        }
        state.messages = messages;
        state.count = messages.size();
        if (messages.size() > 0) {
            Message newest = (Message) messages.lastElement();
            if (!newest.key.fromMe && (newest.flags & 0x80) != 0) {
                entry.unreadCount = 0; // known: the chat store counts the unread messages loaded
            }
            state.jid = ((Message) messages.elementAt(0)).key;
        } else if (state.lastSeen == 0) {
            state.lastSeen = entry.timestamp;
        }
        AppUtils.logEntry(-5161877022593062738L, new Object[]{AppUtils.maskJid(entry.jid),
                String.valueOf(messages.size()), String.valueOf(service.getPendingBytes())});
        return true;
    }
}
