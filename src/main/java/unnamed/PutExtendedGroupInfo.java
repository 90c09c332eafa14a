/*
 * Writes a group's extended info file in the metadata directory. The file holds a version number,
 * then the length-prefixed encoded config bytes (or a zero length when there is no config), then
 * the nullable last address and the mute time. Any Throwable is logged with the masked group id
 * and yields false.
 */
package unnamed;

import java.io.DataOutputStream;

import javax.microedition.io.file.FileConnection;

final class PutExtendedGroupInfo extends NetTask {
	private String groupId;
	private ChatUser groupInfo;
	/**
	 * Every file written by this class starts with this value.
	 */
	private static int groupInfoVersion = GetGroupInfoTask.VERSION_WITH_EXTRA;

	public PutExtendedGroupInfo(String groupId, ChatUser groupInfo) {
		super("put extended group info", null);
		this.groupId = groupId;
		this.groupInfo = groupInfo;
	}

	public final boolean run() {
		return writeGroupInfo(groupId, groupInfo);
	}

	private static boolean writeGroupInfo(String groupId, ChatUser info) {
		String path = FileCache.metadataDir() + groupId;
		FileConnection connection = null;
		DataOutputStream out = null;

		try {
			connection = AppUtils.openFileForWrite(path);
			out = connection.openDataOutputStream();

			out.writeInt(groupInfoVersion);

			if (info.config != null) {
				byte[] configBytes = MessageCodec.contactToBytes(info.config);
				out.writeInt(configBytes.length);
				out.write(configBytes);
			} else {
				out.writeInt(0);
			}

			AppUtils.writeNullableUTF(info.lastAddress, out);
			out.writeLong(info.getMuteTime());

		} catch (Throwable e) {
			AppUtils.logEntry(-5619984626453963595L, new Object[] {
					String.valueOf(AppUtils.maskJid(groupId)), e.toString() });
			return false;
		} finally {
			AppUtils.closeOutput(out);
			AppUtils.closeConnection(connection);
		}
		return true;
	}
}
