/*
 * Holds up to eight queued messages in items, counted by count, plus a pending vector, and links
 * to the next block through next.
 */
package unnamed;

import java.util.Vector;

final class QueueBlock {
	int count = 0;
	public Message[] items = new Message[8];
	public Vector pending = new Vector(8);
	public QueueBlock next = null;
	
	QueueBlock() {}
}
