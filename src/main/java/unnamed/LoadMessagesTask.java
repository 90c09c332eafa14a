package unnamed;

import java.util.Vector;

/**
 * Reads a page of a chat's messages next to the message the chat state
 * points at (all of the newest ones if it points at none). The state then
 * points at the oldest (or newest) message read, for the next page.
 */
final class LoadMessagesTask extends NetTask {

    private final String jid;
    private final ChatState state;
    private final int pageSize;
    private final boolean older;
    private final long since;
    private final boolean archived;

    /** The state with the messages read (oldest first), or null. */
    public ChatState result;

    public LoadMessagesTask(String jid, ChatState state, int pageSize, boolean older) {
        this(jid, state, pageSize, older, -1L, false);
    }

    /**
     * @param since only messages sent at or after this time are read
     */
    public LoadMessagesTask(String jid, ChatState state, int pageSize, boolean older, long since,
                            boolean archived) {
        super("load messages " + AppUtils.maskJid(jid), null);
        this.jid = jid;
        this.state = state;
        this.pageSize = pageSize;
        this.older = older;
        this.since = since;
        this.archived = archived;
    }

    public final boolean run() {
        MessageKey cursor = state != null ? state.jid : null;
        // index records of the page, newest first
        Vector records = new Vector(pageSize);
        HistoryFileReader reader = new HistoryFileReader(jid, 1);
        try {
            boolean passed = cursor == null;
            while (reader.hasMoreElements()) {
                IndexRecord ir;
                if ((ir = reader.readEntry()) == null) {
                    return false;
                }
                boolean isCursor = cursor != null && ir.key.equals(cursor.id) && ir.marked == cursor.fromMe;
                if (older) {
                    if (!passed) {
                        passed = isCursor;
                        continue;
                    }
                    records.addElement(ir);
                    if (records.size() >= pageSize) {
                        break;
                    }
                } else {
                    if (isCursor) {
                        break;
                    }
                    records.addElement(ir);
                    if (records.size() > pageSize) {
                        records.removeElementAt(0);
                    }
                }
            }
        } finally {
            reader.close();
        }

        ChatState res = state != null ? state : new ChatState();
        Vector messages = new Vector(records.size());
        String path = FileCache.dataFilePath(jid);
        boolean reachedStart = false;
        for (int i = 0; i < records.size(); i++) {
            IndexRecord ir = (IndexRecord) records.elementAt(i);
            Message m;
            if ((m = GetMessageTask.readMessageAt(path, ir.offset, null)) == null) {
                continue;
            }
            if (since >= 0 && m.timestamp < since) {
                reachedStart = true;
                break;
            }
            messages.insertElementAt(m, 0);
        }

        res.messages = messages;
        res.count = messages.size();
        res.archived = archived;
        if (messages.size() > 0) {
            Message edge = (Message) messages.elementAt(older ? 0 : messages.size() - 1);
            res.jid = edge.key;
            res.lastTime = reachedStart ? -1L : ((Message) messages.elementAt(0)).timestamp;
            if (res.lastSeen < ((Message) messages.elementAt(messages.size() - 1)).timestamp) {
                res.lastSeen = ((Message) messages.elementAt(messages.size() - 1)).timestamp;
            }
        } else {
            res.lastTime = -1L;
        }
        result = res;
        return true;
    }
}
