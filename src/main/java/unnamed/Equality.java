package unnamed;

/**
 * Null-safe equality tests; an instance walks the elements of an ObjectList.
 */
public final class Equality {
	private ListNode node;

	Equality(ObjectList list) {
		this.node = list.head;
	}

	/** Returns the next element of the list, null after the last one. */
	public final Object next() {
		if (node == null) {
			return null;
		}
		Object value = node.value;
		node = node.next;
		return value;
	}

	/** Ends the walk: next() returns null from now on. */
	public final void release() {
		node = null;
	}

	public static boolean objectsEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean stringsEqual(String a, String b) {
		return objectsEqual(a, b);
	}

	public static boolean equal(String a, String b) {
		return objectsEqual(a, b);
	}

	public static boolean isEqual(String a, String b) {
		return objectsEqual(a, b);
	}

	public static boolean areEqual(Address a, Address b) {
		return objectsEqual(a, b);
	}
}
