/*
 * Writes one message in full to its own file at the path FileCache.unqPathFor gives, through a
 * connection opened for writing, and logs the connection URL before the write. Any Throwable is
 * logged with the message key and returns false; the streams and the connection are closed in the
 * finally block either way.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

final class PutRecordData extends NetTask {
	private final MessagingService messagingService;
	private Message message;

	public PutRecordData(MessagingService messagingService, Message message, DoneCallback doneCallback) {
		super(null, doneCallback);
		this.messagingService = messagingService;
		this.message = message;
	}

	public final boolean run() {
		return writeRecordBytes(message);
	}

	private static boolean writeRecordBytes(Message message) {
		FileConnection connection = null;
		OutputStream outStream = null;
		DataOutputStream dataOut = null;

		try {
			String path = FileCache.unqPathFor(message);
			connection = AppUtils.openFileForWrite(path);
			outStream = connection.openOutputStream();
			dataOut = new DataOutputStream(outStream);

			AppUtils.logEntry(
					5401392861054170716L,
					new Object[] { String.valueOf(connection.getURL()) });
			MessageCodec.writeFullMessage(message, dataOut, false, false);
			dataOut.flush();
		} catch (Throwable e) {

			AppUtils.logEntry(
					9070576251645780506L,
					new Object[] { String.valueOf(message.key),
							String.valueOf(e.toString()) });
			return false;
		} finally {
			AppUtils.closeOutput(dataOut);
			AppUtils.closeOutput(outStream);
			AppUtils.closeConnection(connection);
		}

		return true;
	}

	/**
	 * There is no null check here, unlike PutEncryptedJob, so message must be set.
	 */
	public final int getSize() {
		return message.size();
	}
}
