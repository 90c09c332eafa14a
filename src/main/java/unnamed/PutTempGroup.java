/*
 * Creates a group file for a new or given group id, writes its record with the subject and
 * participants, optionally writes the extended config, and stores the final id in result. Without
 * a jid, up to 100 candidate ids are tried, each built from the current time plus the attempt
 * number, until one whose file is empty or missing is found.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class PutTempGroup extends NetTask {

	private final String jid;
	private final String subject;
	private final Vector participants;
	private final Contact2 config;
	private final boolean flag;
	public String result;

	public PutTempGroup(String jid, String subject,
			Vector participants, Contact2 config,
			boolean flag, DoneCallback doneCallback) {
		super("put temp grp", doneCallback);
		this.jid = jid;
		this.subject = subject;
		this.participants = participants;
		this.config = config;
		this.flag = flag;
	}

	public final boolean run() {
		result = createTempGroup(jid, subject, participants, config, flag);
		if (result != null) {
			return true;
		}
		return false;
	}

	private static String createTempGroup(String jid, String subject,
			Vector participants, Contact2 config, boolean flag) {
		FileConnection connection = null;
		DataOutputStream stream = null;

		try {
			long now = System.currentTimeMillis();
			int i = 0;
			// A given jid is reused on every pass and its existing file is truncated, so the loop
			// ends on the first try.
			boolean fixedId = (jid != null);
			long groupTimestamp;
			for (; i < 100; ++i) {
				String id;
				if (fixedId) {
					id = jid;
				} else {
					if (!flag) {
						// Ids step by 1 from the current millisecond, or from the current second
						// for the broadcast domain. With now = 5000, try i = 2 gives 5002 here, or
						// 7 on the broadcast branch.
						id = Long.toString(now + (long) i) + AppConstants.noneDomain;
					} else {
						groupTimestamp = now / 1000L + (long) i;
						id = Long.toString(groupTimestamp) + AppConstants.broadcastDomain;
					}
				}
				jid = id;
				String path = FileCache.group2Path(jid);
				connection = AppUtils
						.openFileConnection(path, Connector.READ_WRITE);
				long size = connection.fileSize();
				// A size of 0 or a negative size means the file can be used; a file that holds
				// data under a generated id is closed and the next id is tried.
				if (size == 0L) {
					break;
				} else if (size < 0L) {
					connection.create();
					break;
				} else if (fixedId) {
					// a fixed id overwrites the existing group file
					connection.truncate(0L);
					break;
				} else {
					AppUtils.closeConnection(connection);
					connection = null;
				}
			}

			if (i > 0) {
				AppUtils.logEntry(
						2079925435374330289L,
						new Object[] { String.valueOf(jid), String.valueOf(i) });
			}

			// A null connection means all 100 ids were taken, so no group is created.
			if (connection == null) {
				return null;
			}

			stream = connection.openDataOutputStream();
			PutGroupInfoV2.writeGroupBody(stream, subject, System.currentTimeMillis(),
					participants,
					null, null);

			AppUtils.closeOutput(stream);
			AppUtils.closeConnection(connection);
			stream = null;
			connection = null;
			
			if(config != null){
				ChatUser entry = new ChatUser();
				entry.config = config;
				
				// This runs inline on the current thread, so the config file is written before the
				// id is returned.
				PutExtendedGroupInfo putExtendedGroupInfo = new PutExtendedGroupInfo(jid, entry);
				putExtendedGroupInfo.run();
			}

			AppUtils.logEntry(-6103857491212108005L, new Object[] {
					String.valueOf(participants.size()),
					String.valueOf(AppUtils.maskJid(jid)) });

		} catch (Throwable e) {
			AppUtils.logEntry(-3679396905468286219L, new Object[] { String.valueOf(e.toString()) });
			return null;
		} finally {
			AppUtils.closeOutput(stream);
			AppUtils.closeConnection(connection);
		}
		return jid;
	}
}
