package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads the stored data of a group into its ChatUser: the group file
 * (PutGroupInfoV2: a flag byte, the time, the subject in a field of 128
 * bytes, the sender key hash, then each participant with its kind) and the
 * extended info (PutExtendedGroupInfo: version, photo, creator, mute time).
 */
final class GetGroupInfoTask extends NetTask {

	/** Version of the extended info that has the photo of the group. */
	public static final int VERSION_WITH_EXTRA = 2;

	/** First byte of a group file. */
	public static final int FLAG_MODIFIED = 1;

	/** Kinds of participants in a group file: admin, other participant. */
	public static final int KIND_SIMPLE = 1;
	public static final int KIND_EXTENDED = 2;

	private final String groupId;
	private final ChatUser info;

	public GetGroupInfoTask(String groupId, ChatUser info) {
		super("get group info", null);
		this.groupId = groupId;
		this.info = info;
	}

	public final boolean run() {
		return readGroupFile(this.groupId, this.info) && readExtendedInfo(this.groupId, this.info);
	}

	private static boolean readGroupFile(String groupId, ChatUser info) {
		FileConnection connection = null;
		DataInputStream in = null;

		try {
			connection = AppUtils.openFileConnection(FileCache.group2Path(groupId), Connector.READ);
			if (!connection.exists()) {
				return false;
			}
			in = connection.openDataInputStream();

			if (in.readByte() != FLAG_MODIFIED) {
				AppUtils.logEntry(3962751022517806126L, new Object[] { String.valueOf(AppUtils.maskJid(groupId)) });
				return false;
			}

			info.lastSeenMillis = in.readLong();

			int nameLength = in.readUnsignedByte();
			byte[] subject = new byte[128];
			in.readFully(subject);
			info.displayName = AppUtils.decodeUtf8Range(subject, 0, Math.min(nameLength, 128), true);

			info.checkGroupKey(PaddedStringCodec.readPaddedString(in, false, 20));

			info.clearNames();
			info.clearAddresses();

			try {
				while (true) {
					String member = in.readUTF();
					if (in.readByte() == KIND_SIMPLE) {
						info.addAddress(member);
					} else {
						info.addName(member);
					}
				}
			} catch (EOFException end) {
				// all participants read
			}
			return true;
		} catch (IOException e) {
			AppUtils.logEntry(-2303614549836785201L, new Object[] { String.valueOf(AppUtils.maskJid(groupId)), e.toString() });
			return false;
		} finally {
			AppUtils.closeInput(in);
			AppUtils.closeConnection(connection);
		}
	}

	// A group without extended info keeps the defaults
	private static boolean readExtendedInfo(String groupId, ChatUser info) {
		FileConnection connection = null;
		DataInputStream in = null;

		try {
			connection = AppUtils.openFileConnection(FileCache.metadataDir() + groupId, Connector.READ);
			if (!connection.exists()) {
				return true;
			}
			in = connection.openDataInputStream();

			int version = in.readInt();
			if (version >= VERSION_WITH_EXTRA) {
				int length = in.readInt();
				if (length > 0) {
					byte[] config = new byte[length];
					in.readFully(config);
					info.config = readPhoto(config);
				}
			}
			info.lastAddress = AppUtils.readNullableUTF(in);
			info.muteExpiryMillis = in.readLong();
			return true;
		} catch (IOException e) {
			AppUtils.logEntry(5560212846096741739L, new Object[] { String.valueOf(AppUtils.maskJid(groupId)), e.toString() });
			return false;
		} finally {
			AppUtils.closeInput(in);
			AppUtils.closeConnection(connection);
		}
	}

	// The photo of the group as MessageCodec.contactToBytes writes it
	static Contact2 readPhoto(byte[] bytes) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));

		try {
			Contact2 photo = new Contact2();
			photo.label = AppUtils.readNullableUTF(in);
			photo.path = AppUtils.readNullableUTF(in);
			photo.mediaPath = AppUtils.readNullableUTF(in);
			photo.thumbPath = AppUtils.readNullableUTF(in);
			photo.targetWidth = in.readInt();
			photo.targetHeight = in.readInt();
			photo.offsetX = in.readInt();
			photo.offsetY = in.readInt();
			return photo;
		} finally {
			AppUtils.closeInput(in);
		}
	}
}
