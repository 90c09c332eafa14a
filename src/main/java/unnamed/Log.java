package unnamed;

/**
 * Helpers of the chat protocol: the token dictionaries of the binary stanza format, the UTF-8 form of
 * stanza strings and message texts, warnings of the stanza parser, and the ranking of message states.
 */
public final class Log
{
	/**
	 * The primary dictionary: a string at index n (3 to 235) is written as the single token n.
	 * 0 is the empty token, 1 and 2 start and end the stream.
	 */
	public static final String[] INBOUND = {
		null, null, null,
		"type", "id", "to", "iq", "xmlns", "jid", "s.whatsapp.net", "set", "get", "participant", "error",
		"t", "list", "value", "name", "user", "retry", "subject", "count", "from", "media", "picture",
		"registration", "web", "url", "add", "code", "encrypt", "group", "presence", "privacy", "query",
		"receipt", "remove", "status", "w:g2", "delete", "ack", "available", "chunked", "hash",
		"interactive", "ip", "item", "key", "mediareason", "played", "read", "result", "s_o", "s_t",
		"server-error", "size", "skey", "sync", "unavailable", "v", "background", "body", "call-id",
		"category", "chatstate", "create", "creation", "creator", "demote", "encrypt_v2", "features",
		"full", "g.us", "identity_verification", "in", "last", "message", "modify", "offline", "promote",
		"signature", "text", "urn:xmpp:whatsapp:account", "version", "w:m", "w:profile:picture", "allow",
		"author", "call", "composing", "config", "contacts", "default", "delivery", "delta", "deny",
		"digest", "dirty", "enc", "enc-v2-unknown-tags", "encr_media", "encrypt_audio", "encrypt_blist",
		"encrypt_contact", "encrypt_group_gen2", "encrypt_image", "encrypt_location", "encrypt_video",
		"feature", "forward", "identity", "image", "jabber:iq:privacy", "leave", "library", "lists",
		"live", "mediatype", "mimetype", "mode", "normalize", "notification", "notify", "origin", "out",
		"participants", "password", "paused", "phash", "pin", "platform", "preview", "props", "true",
		"w:b", "accept", "account", "action", "active", "after", "backoff", "broadcast", "c.us",
		"callee_bad_asn", "canonical-url", "capability", "caption", "cc", "class", "clean", "client",
		"context", "description", "disable", "doc_type_pdf", "duplicate", "duration", "enc-v1",
		"encoding", "encrypt_url", "fail", "filehash", "fresh", "groups", "ib", "index",
		"internal-server-error", "invalid", "latitude", "lc", "lg", "location", "locked", "log",
		"longitude", "msg", "none", "offer", "order", "orighash", "page_count", "participating",
		"passive", "ping", "pkmsg", "plaintext-only", "prop", "raw", "readreceipts", "reason",
		"recipient", "reconnect", "reject", "relay", "request", "resource", "resume", "rotate", "seconds",
		"self", "server", "sid", "skmsg", "source", "stanzalogcount", "stream:error", "streamdebug",
		"subscribe", "tag", "timestamp", "title", "unchecked", "unlocked", "unsubscribe", "update",
		"urn:xmpp:ping", "urn:xmpp:whatsapp:dirty", "urn:xmpp:whatsapp:push", "urn:xmpp:whatsapp:sync",
		"username", "voip", "w", "w:ch:p", "w:gp2", "w:p", "w:pw:set", "w:stats", "wait", "audio",
		"video", "vcard", "document", "s.us", "0", "1", "stream:features",
	};

	/**
	 * The secondary dictionary: the string at index n is written as token 236 + n / 256 followed by
	 * the token n % 256.
	 */
	public static final String[] OUTBOUND = {
		"success", "failure", "challenge", "auth", "response", "urn:xmpp:receipts",
	};

	/**
	 * Rank of each message state (the low four status bits) in the order a message goes through:
	 * none, local states, waiting for keys, pending, failed, at the server, delivered, read, played.
	 */
	private static final int[] LEVELS = {
		0, 1, 1, 1, 5, 6, 3, 4, 8, 1, 1, 1, 1, 7, 2, 1
	};

	private Log()
	{
	}

	/** A stanza string as the bytes written for it. */
	public static byte[] encode(String s)
	{
		return AppUtils.encodeUtf8(s, true);
	}

	/** A message text as its bytes. */
	public static byte[] toBytes(String text)
	{
		return AppUtils.encodeUtf8(text, true);
	}

	/** Message bytes as their text. */
	public static String toText(byte[] data)
	{
		return AppUtils.decodeUtf8(data, true);
	}

	/** Logs a problem with a received stanza. */
	public static void warn(String message, Throwable cause)
	{
		AppUtils.logEntry(0L, new Object[] { message, cause });
	}

	/**
	 * Compares two message states by rank.
	 * @return negative, 0 or positive as state a ranks below, with or above state b
	 */
	public static int compareLevels(int a, int b)
	{
		return LEVELS[a & 0xF] - LEVELS[b & 0xF];
	}
}
