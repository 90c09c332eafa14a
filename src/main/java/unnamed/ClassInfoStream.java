package unnamed;

/**
 * The unread state of a chat as sent between the sessions (see
 * MessageCodec.sessionToBytes and EntryReader.sessionFromBytes): the key of
 * the message it refers to, its count (-1 for none), and a second chat
 * with its own count.
 */
public final class ClassInfoStream
{
	public MessageKey key;
	public int unreadCount;
	public String altJid;
	public int altCount;

	public ClassInfoStream()
	{
	}

	// The state of the chat of message, its flags as the count
	public ClassInfoStream(Message message)
	{
		this.key = message.key;
		this.unreadCount = message.flags;
	}
}
