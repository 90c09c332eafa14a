/*
 * Serializes a group record and saves it to the group's file, replacing any earlier contents. The
 * record is a header (a flag byte, a timestamp, a fixed-width subject and a 20-byte padded sender
 * key), followed by the removed members and then the added members, each written as a UTF string
 * plus a kind byte. PutGroupSubject, PutGroupSenderKeyHash and PutTempGroup reuse these static
 * methods, so any change to the byte order affects them too.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class PutGroupInfoV2 extends NetTask {
	private String groupId;
	private String subject;
	private long timestamp;
	private Vector members;
	private Vector removedMembers;
	private String senderKey;

	public PutGroupInfoV2(String groupId, String subject, long timestamp,
			Vector members, Vector removedMembers, DoneCallback doneCallback, String senderKey) {
		super("PutGroupInfoV2", doneCallback);
		this.groupId = groupId;
		this.subject = subject;
		this.timestamp = timestamp;
		this.members = members;
		this.removedMembers = removedMembers;
		this.senderKey = senderKey;
	}

	public final boolean run() {
		return saveGroupInfo(groupId, subject, timestamp, members, removedMembers, senderKey);
	}

	/**
	 * Writes an existing ChatUser as a record, using its display name as the subject, its
	 * last-seen time as the timestamp, and copies of its names and addresses as the added and
	 * removed members.
	 */
	public static boolean writeGroupRecord(DataOutputStream stream,
			String id, ChatUser info) throws IOException {
		return writeGroupBody(stream, info.displayName, info.lastSeenMillis, info.copyNames(), info.copyAddresses(), info.matchedGroupKey);
	}

	public static boolean saveGroupInfo(String groupId, String subject,
			long timestamp, Vector members, Vector removedMembers, String senderKey) {
		String path = FileCache.group2Path(groupId);
		FileConnection connection = null;
		DataOutputStream stream = null;

		try {
			connection = AppUtils.openFileConnection(path,
					Connector.READ_WRITE);
			// An existing file is truncated to zero, so a shorter record leaves no stale bytes
			// behind.
			boolean exists = connection.exists();
			if (!exists) {
				connection.create();
			} else {
				connection.truncate(0L);
			}
			stream = connection.openDataOutputStream();
			writeGroupBody(stream, subject, timestamp, members, removedMembers, senderKey);
		} catch (IOException e) {
			AppUtils.logEntry(-1429224124423296060L, new Object[] { String.valueOf(groupId),
					String.valueOf(e) });
			return false;
		} finally {
			AppUtils.closeOutput(stream);
			AppUtils.closeConnection(connection);
		}

		return true;
	}

	public static boolean writeGroupBody(DataOutputStream stream,
			String subject, long timestamp, Vector members,
			Vector removedMembers, String senderKey) throws IOException {
		writeGroupHeader(stream, timestamp, subject, senderKey);
		int i;

		// Null lists are skipped, so a record may consist of the header alone.
		if (removedMembers != null) {
			for (i = 0; i < removedMembers.size(); i = i + 1) {
				writeMemberRemove((String) removedMembers.elementAt(i), stream);
			}
		}

		if (members != null) {
			for (i = 0; i < members.size(); i = i + 1) {
				writeMemberAdd((String) members.elementAt(i), stream);
			}
		}

		stream.flush();
		return true;
	}

	/**
	 * Byte 0 is the flag and bytes 1-8 hold the timestamp; the subject then fills 129 bytes from
	 * offset 9, so the sender key starts at 138. PutGroupSubject and PutGroupSenderKeyHash seek
	 * directly to those offsets.
	 */
	public static void writeGroupHeader(DataOutputStream stream, long timestamp, String subject, String senderKey) throws IOException {
        stream.writeByte(GetGroupInfoTask.FLAG_MODIFIED);
        stream.writeLong(timestamp);
        PutGroupSubject.writeSubjectBytes(subject, stream);
        PaddedStringCodec.writePaddedString(senderKey, stream, false, 20);
	}

	public static void writeMemberAdd(String member, DataOutputStream stream) throws IOException {
        stream.writeUTF(member);
        stream.writeByte(GetGroupInfoTask.KIND_EXTENDED);
	}

	public static void writeMemberRemove(String member, DataOutputStream stream) throws IOException {
        stream.writeUTF(member);
        stream.writeByte(GetGroupInfoTask.KIND_SIMPLE);
	}

}
