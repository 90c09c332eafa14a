/*
 * Holds one chat message: its key, its content as text or bytes, and public fields for media,
 * location, receipts and delivery state. Content stays in whichever form was set, is converted to
 * the other on first request, then is cached until a setter replaces it. Outgoing keys come from
 * createKey, which shares one prefix and counter across all messages under a lock. Static helpers
 * map media type names to byte codes and classify status and kind codes by their low four bits.
 */
package unnamed;

public final class Message {

	public static final int[] TYPE_ORDER = {
			14, 0, 1, 2, 3, 4, 5, 11, 12, 13, 8, 9, 10, 7, 6
	};

	public int status;

	public MessageKey key;

	public String recipientJid;
	public String participant;

	private String text;
	private byte[] binaryData;

	public CipherMessage cipher;
	public CipherMessage senderKeyCipher;

	private boolean acknowledged;

	public int ackLevel;

	// 1 marks raw content that cannot be read as text
	public int dataFormat;

	public long timestamp;

	public int retryCount;

	public String senderName;
	public String notifyName;
	public String contactName;

	public byte mediaType;

	public long mediaSize;
	public String mediaUrl;

	public int duration;
	public int pageCount;

	public String hash;
	public String caption;

	public boolean broadcast;

	public double latitude;
	public double longitude;
	public String locationName;
	public boolean liveLocation;

	public int thumbnailWidth;
	public int thumbnailHeight;
	public int width;
	public int height;

	public byte[] thumbnail;
	public String fileName;

	public Object mediaInfo;

	private boolean pending = true;

	public int errorIndex = -1;
	public boolean retried = false;
	public int priority;

	public int flags;
	public int mode;
	public int sequence;

	public String senderJid;
	public String author;
	public String remoteName;
	public String address;
	public String ackTarget;

	public boolean fromOwner;
	public boolean skipPreview;
	public boolean shared;
	public boolean muted;
	public boolean group;
	public boolean ephemeral;
	public boolean forwarded;
	public boolean resent;
	public boolean timed;
	public boolean isLocal;
	// kept by the server while we were offline
	public boolean offline;

	public long expiration;
	/**
	 * Local clock at construction, separate from timestamp, which the content constructors take
	 * from the crypto provider.
	 */
	public long createdTime = System.currentTimeMillis();

	public int attempts;
	public int retryLevel;

	public String mimeType;
	public String mediaKey;
	public String mediaIv;
	public byte[] mediaSha;
	public String mediaExtra;
	public int mediaSource;
	public int mediaSubtype;
	public int state;
	// bytes of the media file downloaded so far
	public long progressBytes;
	public long decryptedLength;
	public int dataSize;

	public String details;
	public String extras;
	public String extra1;
	public String extra2;
	public String extra3;
	public String extra4;
	public byte[] payload;

	// receipts still expected from the recipients of a broadcast/group message
	public int recipientCount;
	public int pendingDelivered;
	public int pendingRead;
	public int pendingPlayed;

	public String previousTag;
	public long previousVersion;

	private boolean failed;

	private int lastErrorCode = -1;
	private int errorCode = 0;

	/**
	 * Shared by every createKey call and only read or changed while holding ID_LOCK.
	 */
	private static String idPrefix = null;
	private static int idCounter = 0;

	private static final Object ID_LOCK = new Object();

	/**
	 * Builds an own-message key with a fresh id; both content constructors start here.
	 */
	private Message(String jid, boolean writeOnly) {
		key = createKey(jid, true);
	}

	public Message(MessageKey key) {
		this.key = key;
	}

	public Message(String jid, String text, Object attachment) {
		this(jid, true);

		this.text = text;

		this.mediaInfo = null;
		timestamp = CryptoUtil.getProvider().currentTime();
	}

	public Message(String jid, byte[] binaryData, Object attachment) {
		this(jid, true);

		this.binaryData = binaryData;

		this.mediaInfo = null;
		timestamp = CryptoUtil.getProvider().currentTime();
	}

	/**
	 * Ids are the prefix plus the counter in uppercase hex, so with prefix P the keys run P0 … P9,
	 * PA and up to PFF before a reset.
	 */
	private static MessageKey createKey(String jid, boolean ownMessage) {
		synchronized (ID_LOCK) {
			// After 256 ids the counter restarts at 0 under a freshly generated prefix.
			if (idCounter > 255) {
				idCounter = 0;
				idPrefix = null;
			}

			if (idPrefix == null) {
				String prefix = null;
				CryptoProvider p = null;
				byte[] salt = (p = CryptoUtil.getProvider()).generateNonce();

				// If hashing the nonce gives null, the provider's current time followed by a dash
				// becomes the prefix.
				if ((prefix = p.hashBytes(salt)) == null)
					prefix =
							Long.toString(p.currentTime()) + "-";

				idPrefix = prefix;
			}

			return new MessageKey(jid, ownMessage, idPrefix +
					Integer.toHexString(idCounter++).toUpperCase());
		}
	}

	/**
	 * Codes 0, 6, 8 and any other value not listed fall through to onTextMessage.
	 */
	public final void dispatchTo(MessageEventListener l) {
		switch (mediaType) {
		case 1:
			l.onImageMessage(this);
			break;

		case 2:
			l.onAudioMessage(this);
			break;

		case 3:
			l.onVideoMessage(this);
			break;

		case 4:
			l.onVcardMessage(this);
			break;

		case 5:
			l.onLocationMessage(this);
			break;

		case 7:
			l.onSystemMessage(this);
			break;

		case 9:
			l.onDocumentMessage(this);
			break;

		default:
			l.onTextMessage(this);
			break;
		}
	}

	public static boolean isBroadcastJid(String jid) {
		if (jid != null && jid.endsWith("@broadcast"))
			return true;

		return false;
	}

	/**
	 * Matching ignores case; null, empty and unknown names give 0, and the seven named codes
	 * round-trip with mediaTypeToString.
	 */
	public static byte mediaTypeFromString(String s) {
		if (s == null || s.length() == 0)
			return 0;

		else if (s.equalsIgnoreCase("system"))
			return 7;

		else if (s.equalsIgnoreCase("image"))
			return 1;

		else if (s.equalsIgnoreCase("audio"))
			return 2;

		else if (s.equalsIgnoreCase("video"))
			return 3;

		else if (s.equalsIgnoreCase("vcard"))
			return 4;

		else if (s.equalsIgnoreCase("location"))
			return 5;

		else if (s.equalsIgnoreCase("document"))
			return 9;

		return 0;
	}

	public static String mediaTypeToString(byte type) {
		if (type == 0)
			return null;

		else if (type == 7)
			return "system";

		else if (type == 1)
			return "image";

		else if (type == 2)
			return "audio";

		else if (type == 3)
			return "video";

		else if (type == 4)
			return "vcard";

		else if (type == 5)
			return "location";

		else if (type == 9)
			return "document";

		return null;
	}

	public final boolean hasData() {
		return (text != null || binaryData != null);
	}

	/**
	 * Bytes are turned into text with Log.toText on the first call and cached, so both forms are
	 * held afterwards.
	 */
	public final String getData() {
		if (dataFormat == 1)
			throw new RuntimeException("trying to get data as text on raw " +
					"message");

		if (text == null && binaryData != null)
			text = Log.toText(binaryData);

		return text;
	}

	/**
	 * Like getData, text is converted once with Log.toBytes and cached, but dataFormat is not
	 * checked here.
	 */
	public final byte[] getBytes() {
		if (binaryData == null && text != null)
			binaryData = Log.toBytes(text);

		return binaryData;
	}

	/**
	 * Clearing the bytes stops getBytes from returning content cached from the old text.
	 */
	public final void setText(String text) {
		this.text = text;
		binaryData = null;
	}

	public final void setData(byte[] data) {
		binaryData = data;
		text = null;
	}

	/**
	 * Rough footprint: 100, plus two per text char, plus byte and cipher lengths, e.g. text "hi"
	 * alone gives 104; once the other form is cached, both are counted.
	 */
	public final int size() {
		int size = 100;

		if (text != null)
			size += (text.length() << 1);

		if (binaryData != null)
			size += binaryData.length;

		if (cipher != null && cipher.data != null)
			size += cipher.data.length;

		if (senderKeyCipher != null && senderKeyCipher.data != null)
			size += senderKeyCipher.data.length;

		return size;
	}

	/**
	 * senderKeyCipher's version takes precedence over cipher's; with neither set the result is 0.
	 */
	public final int getMediaVersion() {
		if (senderKeyCipher != null)
			return senderKeyCipher.version;

		if (cipher != null)
			return cipher.version;

		return 0;
	}

	public final int getRetryCount() { return retryCount; }

	public final void setFailed(boolean failed) {
		this.failed = failed;
	}

	// a message whose decryption failed goes to the retry manager
	public final boolean needsRetryCheck() {
		return failed;
	}

	public final boolean isAcknowledged() { return acknowledged; }

	public final void setAcknowledged(boolean acknowledged) {
		this.acknowledged = true;
	}

	// 5 delivered, 13 read, 8 played
	public static boolean isDelivered(int status) {
		// Only the low four bits count, so 0x25 and 5 both read as delivered, and any read status
		// counts as delivered too.
		status &= 0xF;

		if (status == 5 || isRead(status))
			return true;

		return false;
	}

	public static boolean isRead(int status) {
		status &= 0xF;

		if (status == 13 || status == 8)
			return true;

		return false;
	}

	/**
	 * Kinds nest: 8, 9 and 10 are playable; playable plus 13 are document kinds; document plus 5
	 * are media kinds, e.g. 0x1D masks to 13, which is document and media but not playable.
	 */
	public static boolean isPlayableKind(int kind) {
		kind &= 0xF;

		if (kind == 10 || kind == 9 || kind == 8)
			return true;

		return false;
	}

	public static boolean isMediaKind(int kind) {
		kind &= 0xF;

		if (kind == 5 || isDocumentKind(kind))
			return true;

		return false;
	}

	public static boolean isDocumentKind(int kind) {
		kind &= 0xF;

		if (kind == 13 || isPlayableKind(kind))
			return true;

		return false;
	}
}
