/*
 * Sets a group's subject in its group file. When the file is missing, a full record is built from
 * the chat store's data with the new subject, and once that write succeeds the older meta file is
 * deleted. When the file holds at least 9 bytes, only the 129-byte subject field at offset 9 is
 * overwritten; a shorter file is replaced by a fresh record with no members.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

final class PutGroupSubject extends NetTask {
	private String groupId;
	private String subject;

	public PutGroupSubject(String groupId, String subject,
			DoneCallback doneCallback) {
		super("put group subject: " + subject, doneCallback);
		this.groupId = groupId;
		this.subject = subject;
	}

	public final boolean run() {
		return writeSubject(groupId, subject);
	}

	// write the byte array and the padding-- assumption is that the offset is
	// correct
	private static boolean writeSubject(String groupId, String subject) {
		String path = FileCache.group2Path(groupId);
		FileConnection connection = null;
		OutputStream outStream = null;
		DataOutputStream dataOut = null;

		try {
			connection = AppUtils.openFileConnection(path, 3);
			boolean exists = connection.exists();
			if (!exists) {
				ChatUser entry = MainController.getInstance().chatStore
						.getData(groupId, true);

				if (entry.displayName == null) {
					AppUtils.logEntry(7711917279841248465L,
							new Object[] { String.valueOf(AppUtils.maskJid(groupId)) });
					// When there was no previous name, the timestamp is reset to zero before the
					// record is written.
					entry.lastSeenMillis = 0L;
				}
				entry.displayName = subject;
				connection.create();

				if (PutGroupInfoV2.writeGroupRecord(dataOut = connection.openDataOutputStream(), groupId, entry)) {

					// if the meta path still exists, delete it
					String metaPath = FileCache.groupPath(groupId);
					AppUtils.deleteFile(metaPath);
				}
			} else {
				long fileLength = connection.fileSize();

				// Nine bytes are the flag byte plus the 8-byte timestamp, the minimum needed
				// before the subject field can start.
				if (fileLength < 9L) {
					AppUtils.logEntry(-7061809852388376927L,
							new Object[] { String.valueOf(connection.fileSize()), String.valueOf(9) });
					PutGroupInfoV2.saveGroupInfo(groupId, subject, 0L, null, null, null);

				} else {
					outStream = connection.openOutputStream(9);
					dataOut = new DataOutputStream(outStream);
					writeSubjectBytes(subject, dataOut);
					dataOut.flush();
				}
			}
		} catch (Throwable e) {
			AppUtils.logEntry(3249312866558991766L, new Object[] { e.toString() });
			return false;
		} finally {
			AppUtils.closeOutput(dataOut);
			AppUtils.closeOutput(outStream);
			AppUtils.closeConnection(connection);
		}

		return true;
	}

	public static void writeSubjectBytes(String subject,
			DataOutputStream stream) throws IOException {
		byte[] subjectUtf8Bytes;

		subjectUtf8Bytes = AppUtils.encodeUtf8(subject != null ? subject : "", true); // a broadcast list has none
		// Lengths above 128 are cut off, so a 200-byte subject stores only its first 128 bytes
		// with length 128.
		int nameLength = Math.min(subjectUtf8Bytes.length, 128);
		stream.writeByte(nameLength);
		if (nameLength > 0) {
			stream.write(subjectUtf8Bytes, 0, nameLength);
		}

		// The padding keeps the field at 129 bytes whatever the length; for example, 5 bytes of
		// text get 123 zero bytes.
		int padding = 128 - nameLength;
		for (int i = 0; i < padding; i++) {
			stream.writeByte(0);
		}
	}
}
