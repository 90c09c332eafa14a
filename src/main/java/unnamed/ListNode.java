package unnamed;

/**
 * A node of the doubly linked {@link ObjectList}.
 */
public final class ListNode {
	final Object value;
	ListNode next;
	ListNode prev;

	ListNode(Object value) {
		this.value = value;
	}

	/**
	 * Links a new node for the value after this one, which must be the last.
	 *
	 * @return the new node
	 */
	final ListNode append(Object value) {
		ListNode node = new ListNode(value);
		node.prev = this;
		this.next = node;
		return node;
	}

	/**
	 * Splits a string at each separator.
	 *
	 * @return the parts, or null if value is null
	 */
	public static String[] split(String value, char separator) {
		return value == null ? null : DeviceInfo.split(value, separator);
	}
}
