/*
 * Holds one queued message as an id, a type code and an optional text body, and converts it to and
 * from a byte array in that fixed order: an 8-byte id, a 4-byte type, then the body as written by
 * AppUtils.writeNullableUTF.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AckMessage {
	public long messageId;
	public int messageType;
	public String body;

	public AckMessage() {
	}

	public AckMessage(long messageId, int messageType, String body) {
		this.messageId = messageId;
		this.messageType = messageType;
		this.body = body;
	}

	/**
	 * An IOException skips the assignment to result, so the method then returns null rather than
	 * throwing.
	 */
	public final byte[] serialize() {
		byte[] result = null;
		ByteArrayOutputStream buffer = null;
		DataOutputStream out = null;

		try {
			buffer = new ByteArrayOutputStream();
			out = new DataOutputStream(buffer);
			out.writeLong(messageId);
			out.writeInt(messageType);
			AppUtils.writeNullableUTF(body, out);
			out.flush();
			result = buffer.toByteArray();
		} catch (IOException e) {
		} finally {
			AppUtils.closeOutput(out);
			AppUtils.closeOutput(buffer);
		}

		return result;
	}

	/**
	 * Read failures are swallowed, so short or malformed input yields a message whose unread
	 * fields keep their defaults of 0 or null.
	 */
	public static AckMessage deserialize(byte[] data) {
		ByteArrayInputStream input = null;
		DataInputStream data2 = null;
		AckMessage message = new AckMessage();

		try {
			input = new ByteArrayInputStream(data);
			data2 = new DataInputStream(input);
			message.messageId = data2.readLong();
			message.messageType = data2.readInt();
			message.body = AppUtils.readNullableUTF(data2);
		} catch (IOException e) {
		} finally {
			AppUtils.closeInput(data2);
			AppUtils.closeInput(input);
		}
		return message;
	}
}
