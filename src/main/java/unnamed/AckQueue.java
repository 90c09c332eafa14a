/*
 * Keeps outgoing AckMessages in FIFO order and sends only the head. A caller gets the head's bytes
 * from startSending or nextPayload, and each acknowledge drops the matched message and hands back
 * the new head's bytes. The sending flag marks the head as in flight and is cleared once the queue
 * is empty. Ids count up from 100.
 */
package unnamed;

import java.util.Vector;

public final class AckQueue {
	private boolean sending = false;
	private Vector queue = new Vector();
	private long nextId = 100L;

	private synchronized long allocateId() {
		long id = nextId;
		nextId = id + 1L;
		return id;
	}

	public final synchronized byte[] nextPayload() {
		if (queue.size() > 0) {
			sending = true;
			AckMessage message = (AckMessage) queue.elementAt(0);
			return message.serialize();
		}
		sending = false;
		return null;
	}

	/**
	 * An id that is not in the queue removes nothing, yet the current head's bytes are still
	 * returned.
	 */
	public final synchronized byte[] acknowledge(long messageId) {
		int size = queue.size();
		for (int i = 0; i < size; i++) {
			AckMessage message = (AckMessage) queue.elementAt(i);
			if (message.messageId == messageId) {
				queue.removeElementAt(i);
				break;
			}
		}

		if (queue.size() > 0) {
			AckMessage next = (AckMessage) queue.elementAt(0);
			return next.serialize();
		}

		sending = false;
		return null;
	}

	public final synchronized AckMessage enqueue(int messageType, String body) {
		AppUtils.logEntry(7641712931557612169L,
				new Object[] { new StringBuffer().append(messageType).toString() });
		AckMessage message = new AckMessage(allocateId(), messageType, body);
		queue.addElement(message);
		return message;
	}

	/**
	 * AckMessage does not override equals, so only the same object at the head matches. A message
	 * enqueued behind a pending one gets null here.
	 */
	public final synchronized byte[] startSending(AckMessage message) {
		int size = queue.size();
		if (sending || size == 0) {
			return null;
		}

		if (queue.elementAt(0).equals(message)) {
			sending = true;
			return message.serialize();
		}

		return null;
	}
}
