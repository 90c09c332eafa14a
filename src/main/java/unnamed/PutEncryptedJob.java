/*
 * Appends one encrypted message to a data file and a matching record to an index file, using
 * either the incoming or the outgoing pair of files in the private directory. The message is
 * written first, at the current end of the data file, and its starting offset becomes the index
 * record's pointer, so the index entry is only written after the message bytes are out. The index
 * record carries a copy of the key whose id has a suffix taken from the participant. Any
 * IOException is logged and reported as false.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class PutEncryptedJob extends NetTask {
	private final Message message;

	// True if this is an encrypted incoming, False if this is an
	// encrypted outgoing.
	private boolean incoming;

	public PutEncryptedJob(Message message, boolean incoming,
			Cancelable cancelable, DoneCallback doneCallback) {
		super("put encrypted " + message.key, doneCallback, null, cancelable);
		this.message = message;
		this.incoming = incoming;
	}

	public final boolean run() {
		return writeEncryptedFiles(message, incoming);
	}

	private static boolean writeEncryptedFiles(Message message, boolean incoming) {
		FileConnection dataConnection = null;
		FileConnection indexConnection = null;
		OutputStream outStream = null;
		DataOutputStream dataOut = null;
		String dataPath;
		String indexPath;

		if (incoming) {
			dataPath = AppConstants.privateDirectory
					+ "incoming_encrypted.data_axl";
			indexPath = AppConstants.privateDirectory
					+ "incoming_encrypted.ndx_axl";
		} else {
			dataPath = AppConstants.privateDirectory
					+ "outgoing_encrypted.data_axl";
			indexPath = AppConstants.privateDirectory
					+ "outgoing_encrypted.ndx_axl";
		}

		try {
			dataConnection = AppUtils.openFileConnection(
					dataPath, Connector.READ_WRITE);
			if (!dataConnection.exists()) {
				dataConnection.create();
			}

			// The size before writing is the offset where this message starts, and the index
			// record stores it.
			long dataSize = dataConnection.fileSize();
			outStream = dataConnection.openOutputStream(dataSize);
			dataOut = new DataOutputStream(outStream);
			// A leading false boolean precedes each message entry in this data file.
			dataOut.writeBoolean(false);
			MessageCodec.writeFullMessage(message, dataOut, false, true);
			dataOut.flush();
			AppUtils.closeOutput(dataOut);
			dataOut = null;
			AppUtils.closeOutput(outStream);
			outStream = null;

			IndexRecord indexRecord = buildIndexEntry(message, dataSize);
			indexConnection = AppUtils.openFileConnection(
					indexPath, Connector.READ_WRITE);
			if (!indexConnection.exists()) {
				indexConnection.create();
			}

			long indexSize = indexConnection.fileSize();
			// Dividing and then shifting left by 6 multiplies back by 64, so a 130-byte file gives
			// 128 and the new record overwrites any partial tail.
			indexSize = (indexSize / 64) << 6; // round down to whole 64-byte
												// records
			outStream = indexConnection.openOutputStream(indexSize);
			dataOut = new DataOutputStream(outStream);
			IndexRecord.writeRecord(indexRecord, dataOut);
			dataOut.flush();
		} catch (IOException e) {
			AppUtils.logEntry(4203583178397701256L, new Object[] {
					String.valueOf(incoming), String.valueOf(message.key),
					String.valueOf(e) });
			return false;

		} finally {
			AppUtils.closeOutput(dataOut);
			AppUtils.closeOutput(outStream);
			AppUtils.closeConnection(dataConnection);
			AppUtils.closeConnection(indexConnection);
		}
		return true;
	}

	public final int getSize() {
		return (message != null) ? message.size() : 0;
	}

	private static IndexRecord buildIndexEntry(Message message, long dataSize) {
		MessageKey indexKey = withIndexSuffix(message.key, message.participant);
		Message indexMessage = new Message(indexKey);
		return new IndexRecord(indexMessage, dataSize);
	}

	/**
	 * Builds a new key with the same jid and fromMe, and an id of the old id plus '_' plus the
	 * suffix up to its first '@'. For id 'A1' and suffix 'x@y' the new id is 'A1_x', and a null
	 * suffix gives 'A1_'.
	 */
	public static MessageKey withIndexSuffix(MessageKey key, String suffix) {
		String indexSuffix = "_";
		if (suffix != null) {
			new StringBuffer("Trying to modify index key ").append(suffix);
			AppUtils.doNothing();

			int atIndex = suffix.indexOf("@");
			if (atIndex >= 0) {
				indexSuffix = "_" + suffix.substring(0, atIndex);
			} else {
				indexSuffix = "_" + suffix;
			}
		}

		new StringBuffer("new id is ").append(key.id).append(indexSuffix);
		AppUtils.doNothing();

		return new MessageKey(key.jid, key.fromMe, key.id + indexSuffix);
	}
}
