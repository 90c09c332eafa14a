package unnamed;

final class ChatEntryComparator implements MessageRanker {
    private final String jid;
    private final ChatStore store;

    ChatEntryComparator(ChatStore store, String jid) {
        this.store = store;
        this.jid = jid;
    }

    public final int rank(IndexRecord record) {
        if (ChatEntry.isNewsletterJid(record.key)) return -1;
        if (ChatEntry.isStatusOrSystem(jid, record)) return 1;
        return 0;
    }
}
