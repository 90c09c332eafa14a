package unnamed;

/**
 * Holds outgoing messages in a chain of QueueBlocks. messageCount counts both held messages and
 * pending entries. queuedBytes counts only held messages.
 */
public final class OutgoingQueue {
	int messageCount;
	int queuedBytes = 0;
	private QueueBlock head = new QueueBlock();
	
   
	/**
     * Add a message to the back of this queue.
	 *
	 * @return whether the message was added
	 */
	public final synchronized boolean enqueue(Message message) {
		return enqueueUnique(message, false);
	}
	
	/**
	 * With onlyOne set, a message that hasDuplicate reports as a duplicate is rejected and logged.
	 */
	public final synchronized boolean enqueueUnique(Message message, boolean onlyOne) {
		if (onlyOne && hasDuplicate(message)) {
			AppUtils.logEntry(-5698180699901175909L, new Object[]{new StringBuffer().append(message.key.jid).toString()});
			return false;
		}
		
		int size = 0;
		for (QueueBlock c = head; c != null; c = c.next) {
			size += c.count;
			// only the last block takes new messages
			if (c.next == null) {
				// add message to queue if there's enough space
				boolean full = (size >= 8);
				int messageSize = message.size();
				if (full || (messageSize + queuedBytes) > 5120) {
					// put it on the pending list
					c.pending.addElement(new MessageMetaUpdater(message));
					AppUtils.logEntry(9151797188442966309L, new Object[]{new StringBuffer().append(message.key).toString(), new StringBuffer().append(c.pending.size()).toString(), new StringBuffer().append(messageSize).toString(), new StringBuffer().append(queuedBytes).toString(), new StringBuffer().append(message.sequence).toString()});
				} else {
					// add to the messages already in here
					if (c.pending.size() > 0 && c.count < 8) {
						// start a new block after the pending entries
						QueueBlock block = new QueueBlock();
						block.items[0] = message;
						block.count = 1;
						c.next = block;
					} else {
						c.items[c.count++] = message;
					}
					// increment the block's size accounting
					if (size == 0) {
						queuedBytes = messageSize;
					} else {
						queuedBytes += messageSize;
					}
				}
				++messageCount;
				return true;
			}
		}
		AppUtils.logEntry(-8731598885184019946L, new Object[]{new StringBuffer().append(message.key.toString()).toString()});
		return false;
	}
	
	/**
	 * Only the first matching message is removed. A held message takes priority within its block;
	 * otherwise that block's pending list is searched.
	 */
	public final synchronized void removeMessage(MessageKey key) {
		boolean swapping = false;
		boolean deleted = false;
		// check each message in queue to find match
		if (messageCount == 0) {
			// nothing on queue
			return;
		}
		for (QueueBlock c = head; c != null; c = c.next) {
			int itemSize = 0;
			for (int i = 0; i < c.count; ++i) {
				Message msg = c.items[i];
				// swap down over deleted item
				if (swapping) {
					c.items[i - 1] = msg;
					c.items[i] = null;
				} else if (msg.key.equals(key)) {
					// delete it, start swapping
					swapping = true;
					itemSize = c.items[i].size();
					c.items[i] = null;
					deleted = true;
				}
			}
			// should we try the pending list?
			if (!deleted) {
				for (int i = 0; i < c.pending.size(); ++i) {
					MessageKey pendingKey = ((MessageMetaUpdater) c.pending.elementAt(i)).getKey();
					if (key.equals(pendingKey)) {
						// delete this instance
						c.pending.removeElementAt(i);
						deleted = true;
						break;
					}
				}
			} else {
				// update size for this block
				--c.count;
				queuedBytes -= itemSize;
			}
			if (deleted) {
				--messageCount;
				AppUtils.logEntry(-6032101140476455637L, new Object[]{new StringBuffer().append(messageCount).toString(), new StringBuffer().append(queuedBytes).toString()});
				return;
			}
		}
	}
	
	/**
	 * Sends held messages and then pending entries, block by block, in queue order. The queue
	 * itself is not emptied here.
	 */
	public final synchronized void flushTo(MainController controller) {
		for (QueueBlock c = head; c != null; c = c.next) {
			// send queued messages into the connection
			for (int i = 0; i < c.count; ++i) {
				Message msg = c.items[i];
				// Messages not sent by us whose low four media-type bits equal 9 go to
				// enqueuePlayedReceipt instead of the controller.
				if (!msg.key.fromMe && (msg.mediaType & 0xF) == 9) {
					SendQueue.getInstance().enqueuePlayedReceipt(msg);
				} else {
					controller.sendMessage(new MessageMetaUpdater(msg));
				}
			}
			// then the pending entries
			for (int i = 0; i < c.pending.size(); ++i) {
				controller.sendMessage((MessageMetaUpdater) c.pending.elementAt(i));
			}
		}
		controller.setFlushing(false);
		controller.sendQueue.ensureSenderRunning();
	}

	/**
	 * count the number of messages to a chat room
	 */
	public final int countByName(String jid) {
		int result = 0;
		for (QueueBlock c = head; c != null; c = c.next) {
			for (int i = 0; i < c.count; ++i) {
				if (c.items[i].key.fromMe && c.items[i].key.jid.equals(jid)) {
					++result;
				}
			}
			for (int i = 0; i < c.pending.size(); ++i) {
				MessageKey key = ((MessageMetaUpdater) c.pending.elementAt(i)).getKey();
				if (key.fromMe && key.jid.equals(jid)) {
					++result;
				}
			}
		}
		return result;
	}

	/**
	 * check if a message is already in the queue
	 */
	public final boolean hasDuplicate(Message msg) {
		for (QueueBlock c = head; c != null; c = c.next) {
			for (int i = 0; i < c.count; ++i) {
				if (c.items[i].key.fromMe 
						&& c.items[i].key.jid.equals(msg.key.jid)
						&& (c.items[i].author == null
							|| c.items[i].author.length() == 0
							|| c.items[i].author.equals(msg.author))) {
					return true;
				}
			}
			for (int i = 0; i < c.pending.size(); ++i) {
				MessageMetaUpdater metaUpdater = (MessageMetaUpdater) c.pending.elementAt(i);
				MessageKey key = metaUpdater.getKey();
				if (key.fromMe 
						&& key.jid.equals(msg.key.jid)
						&& (metaUpdater.getAlias() == null
							|| metaUpdater.getAlias().length() == 0
							|| metaUpdater.getAlias().equals(msg.author))) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Remove all messages for a given chat room
	 */
	public final synchronized void removeByName(String jid) {
		for (QueueBlock block = head; block != null; block = block.next) {
			for (int n = 0; n < block.count; ++n) {
				if (block.items[n].key.fromMe 
						&& block.items[n].key.jid.equals(jid)) {
					removeMessage(block.items[n].key);
					// offset an index decrement that will occur
					n--;
				}
			}
			for (int i = 0; i < block.pending.size(); ++i) {
				MessageKey key = ((MessageMetaUpdater) block.pending.elementAt(i)).getKey();
				if (key.fromMe 
						&& key.jid.equals(jid)) {
					removeMessage(key);
					// offset an index decrement that will occur
					i--;
				}
			}
		}
	}
	
	/**
	 * Find a matching message in the queue (make sure you sync around the queue if you use this)
	 */
	public final Message findMessage(MessageKey key) {
		for (QueueBlock block = head; block != null; block = block.next) {
			for (int n = 0; n < block.count; ++n) {
				Message message = block.items[n];
				if (message.key.equals(key)) {
					return message;
				}
			}
		}
		return null;
	}
}
