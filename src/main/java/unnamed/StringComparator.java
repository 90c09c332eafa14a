/*
 * Orders two Strings by String.compareTo; other types throw ClassCastException.
 */
package unnamed;

final class StringComparator implements ObjectComparator {
	public int compare( Object a, Object b) {
		return ((String)a).compareTo((String)b);
	}
}
