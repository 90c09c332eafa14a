package unnamed;

/**
 * Comparator interface used by Sorts.sortVector.
 */
public interface ObjectComparator {
	/**
	 * Compares two objects: negative if a sorts before b, positive if after, else zero.
	 */

	public int compare( Object a, Object b);
}
