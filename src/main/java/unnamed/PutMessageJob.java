/*
 * Saves one message to its chat's data file and appends a 64-byte index record pointing at it,
 * after first registering any media so the message carries an expiry. When the data file is
 * missing, forceNew sends the write to shadow files; otherwise any existing shadow files are
 * promoted to the real names, or an empty data file is created. If a failure occurs once writing
 * has begun, the files are truncated back to their earlier sizes so the data and the index stay in
 * step.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class PutMessageJob extends NetTask {
	private final MessagingService messagingService;
	private Message message;
	private boolean forceNew;

	public PutMessageJob(MessagingService messagingService, Message message,
			Cancelable cancelable, DoneCallback doneCallback) {
		this(messagingService, message, false, cancelable, doneCallback);
	}

	public PutMessageJob(MessagingService messagingService, Message message,
			boolean forceNew, Cancelable cancelable,
			DoneCallback doneCallback) {
		super(new StringBuffer("put of ").append(message.key).toString(),
				doneCallback, null, cancelable);

		this.messagingService = messagingService;
		this.message = message;
		this.forceNew = forceNew;
	}

	public final boolean run() {
		byte mediaType;

		// For media, a ChatId is built from the source key when there is one, otherwise from the
		// media type, using the cache key or -1.
		if (MediaInfo.isMediaType(mediaType = message.mediaType)) {
			ChatId chatId;
			MediaInfo mediaInfo = (MediaInfo) message.mediaInfo;
			long ckToUse = (mediaInfo != null) ? mediaInfo.cacheKey : -1;
			if (mediaInfo != null && mediaInfo.sourceKey != null) {
				chatId = new ChatId(mediaInfo.sourceKey, ckToUse);
			} else {
				chatId = new ChatId(message.mediaType, ckToUse);
			}

			boolean writeResult;
			// On success the expiry is stored on the message's media info, which is created if
			// absent.
			if (writeResult = WriteDataTask.writeChatId(chatId)) {
				long expiresAt = chatId.expiresAt;

				if (mediaInfo == null) {
					MediaInfo newMediaInfo = new MediaInfo(message, expiresAt,
							false);
					message.mediaInfo = newMediaInfo;
				} else {
					mediaInfo.setExpiresAt(expiresAt, false);
				}
			} else if (mediaInfo != null && mediaInfo.sourceKey != null) {
				AppUtils.logEntry(4119469711102655735L, new Object[0]);
				return false;
			}
		}

		return writeRecordFiles(message, forceNew);
	}

	private boolean writeRecordFiles(Message message, boolean forceNew) {
		FileConnection connection = null;
		FileConnection indexConnection = null;
		OutputStream outStream = null;
		DataOutputStream dataOut = null;
		long dataSize = -1L;
		long indexSize = -1L;
		String path = null;
		boolean isShadow = false;

		try {
			path = FileCache.dataPathFor(message);
			connection = AppUtils.openFileConnection(path,
					Connector.READ_WRITE);
			if (!connection.exists()) {
				// With forceNew set, the message goes to the shadow data file for this jid, and
				// its index record goes to the shadow index name below.
				if (forceNew) {
					isShadow = true;
					AppUtils.closeConnection(connection);
					connection = AppUtils.openFileConnection(
							FileCache.shadowName(message.key.jid),
							3);

					if (!connection.exists()) {
						connection.create();
					}
				} else {
					connection = prepareFile(message, connection);
				}
			}

			// The size before writing is the message's offset, kept both for the index record and
			// for rollback.
			dataSize = connection.fileSize();
			outStream = connection.openOutputStream(dataSize);
			dataOut = new DataOutputStream(outStream);

			MessageCodec.writeFullMessage(message, dataOut, false, false);
			dataOut.flush();
			dataOut.close();
			dataOut = null;
			outStream.close();
			outStream = null;

			IndexRecord indexRecord = new IndexRecord(message, dataSize);
			if (isShadow) {
				path = FileCache.shadowIndexName(message.key.jid);
			} else {
				path = FileCache.ndxPathFor(message);
			}

			indexConnection = AppUtils.openFileConnection(
					path, Connector.READ_WRITE);
			if (indexConnection.exists()) {
				indexSize = indexConnection.fileSize();
			} else {
				indexConnection.create();
				indexSize = 0L;
			}

			// For example, a 200-byte index gives 192, so a partly written last record is
			// overwritten.
			indexSize = (indexSize / 64) << 6; // round down to whole 64-byte
												// records
			outStream = indexConnection.openOutputStream(indexSize);
			dataOut = new DataOutputStream(outStream);

			IndexRecord.writeRecord(indexRecord, dataOut);
			dataOut.flush();

			return true;
		} catch (Throwable e) {
			// try to rollback to original file state
			if (dataSize > -1) {
				// dataSize stays -1 until the data file has been opened and sized, so nothing is
				// truncated before that point; the index is only restored if its size was also
				// read.
				try {
					connection.truncate(dataSize);
				} catch (Throwable f) {
				}
				if (indexSize > -1) {
					try {
						indexConnection.truncate(indexSize);
					} catch (Throwable f) {
					}
				}
			}
			AppUtils.logEntry(
					-6122466724548942869L,
					new Object[] { String.valueOf(message.key),
							String.valueOf(e.toString()),
							String.valueOf(path) });
			return false;
		} finally {
			AppUtils.closeOutput(dataOut);
			AppUtils.closeOutput(outStream);
			AppUtils.closeConnection(connection);
			AppUtils.closeConnection(indexConnection);
		}
	}

	public final int getSize() {
		return message.size();
	}

	// If shadow files exist, they are renamed to the chat's data and index
	// files and the shadow data connection is returned; otherwise the given
	// data file is created.
	private static FileConnection prepareFile(Message message,
			FileConnection dataConnection) throws java.io.IOException {
		FileConnection shadowConnection = null;
		boolean isShadow = false;
		FileConnection shadowIndexConnection = null;

		AppUtils.logEntry(3583769785491884638L, new Object[] { String.valueOf(AppUtils
				.maskJid(message.key.jid)) });
		try {
			shadowConnection = AppUtils.openFileConnection(
					FileCache.shadowName(message.key.jid),
					Connector.READ_WRITE);
			// When a shadow file exists, the passed connection is closed and the open shadow
			// connection is returned in its place after the rename; the shadow index is renamed to
			// the index name as well.
			if (shadowConnection.exists()) {
				AppUtils.closeConnection(dataConnection);
				shadowConnection.rename(FileCache.dataName(message.key.jid));

				shadowIndexConnection = AppUtils
						.openFileConnection(
								FileCache.shadowIndexName(message.key.jid),
								Connector.READ_WRITE);
				shadowIndexConnection.rename(FileCache.ndxName(message.key.jid));
				isShadow = true;
				return shadowConnection;
			}
			dataConnection.create();
			return dataConnection;
		} finally {
			// The shadow connection is only closed when it was not handed back to the caller.
			if (!isShadow) {
				AppUtils.closeConnection(shadowConnection);
			}
			AppUtils.closeConnection(shadowIndexConnection);
		}
	}

}
