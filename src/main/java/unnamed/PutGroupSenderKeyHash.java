/*
 * Stores a group's sender key hash in its group file, rewriting as little as possible. The first
 * byte is read: if it is 4 or more, the hash is overwritten in place; otherwise the whole record
 * is rebuilt from the cached chat entry with the new hash. A missing file is logged and counts as
 * success, a missing entry or info is logged and leaves the file unchanged, and any Throwable
 * yields false.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class PutGroupSenderKeyHash extends NetTask {
	private String groupId;
	private String senderKeyHash;

	public PutGroupSenderKeyHash(String groupId, String senderKeyHash) {
		super("put group senderkey hash: " + groupId, null);
		this.groupId = groupId;
		this.senderKeyHash = senderKeyHash;
	}

	public final boolean run() {
		return writeSenderKeyHash(groupId, senderKeyHash);
	}

	private static boolean writeSenderKeyHash(String groupId, String senderKeyHash) {
		String path = FileCache.group2Path(groupId);
		FileConnection connection = null;
		DataInputStream inStream = null;
		OutputStream outStream = null;
		DataOutputStream dataOut = null;

		try {
			connection = AppUtils.openFileConnection(path,
					Connector.READ_WRITE);
			if (!connection.exists()) {
				AppUtils.logEntry(-8578017845076794282L,
						new Object[] { String.valueOf(groupId) });
				return true;
			}
			inStream = connection.openDataInputStream();
			byte version = inStream.readByte();
			AppUtils.closeInput(inStream);
			inStream = null;

			if (version >= 4) {
				// Offset 138 is 1 flag byte, 8 timestamp bytes and the 129-byte subject field, so
				// this overwrites only the 20-byte sender key.
				outStream = connection.openOutputStream(138L);
				dataOut = new DataOutputStream(outStream);
				PaddedStringCodec.writePaddedString(senderKeyHash, dataOut, false, 20);
			} else {
				ChatEntry contact = MainController.getInstance().chatStore.getEntry(groupId);
				if (contact != null) {
					ChatUser info = contact.info;
					if (info != null) {
						// Truncating first lets writeGroupBody replace the file with a full record
						// that carries the new hash.
						connection.truncate(0L);
						dataOut = connection.openDataOutputStream();
						PutGroupInfoV2.writeGroupBody(dataOut, info.displayName, info.lastSeenMillis, info.copyNames(),
								info.copyAddresses(), senderKeyHash);
					} else {
						AppUtils.logEntry(5339645837911447332L,
								new Object[] { String.valueOf(groupId), String.valueOf(senderKeyHash) });
					}
				} else {
					AppUtils.logEntry(1630409069425821236L,
							new Object[] { String.valueOf(groupId), String.valueOf(senderKeyHash) });
				}
			}
			if (dataOut != null) {
				dataOut.flush();
			}
		} catch (Throwable e) {
			AppUtils.logEntry(213122151369811716L, new Object[] { e.toString() });
			return false;
		} finally {
			AppUtils.closeInput(inStream);
			AppUtils.closeOutput(dataOut);
			AppUtils.closeOutput(outStream);
			AppUtils.closeConnection(connection);
		}

		return true;
	}
}
