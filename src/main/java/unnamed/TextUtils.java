package unnamed;

/** Character lookups in strings. */
public final class TextUtils {
	/** Index of the character ch in chars, -1 if it is not there. */
	public static int indexOfChar(String chars, int ch) {
		return chars.indexOf(ch);
	}

	/**
	 * Index of ch in chars, -1 if it is not there; a sorted table is searched
	 * by halves.
	 */
	public static int indexOfChar(String chars, char ch, boolean sorted) {
		if (!sorted) {
			return chars.indexOf(ch);
		}
		int low = 0;
		int high = chars.length() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			char c = chars.charAt(mid);
			if (c < ch) {
				low = mid + 1;
			} else if (c > ch) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		return -1;
	}

	/** The part of s before the first ch, all of s if there is none. */
	public static String truncateAt(String s, char ch) {
		if (s == null) {
			return null;
		}
		int end = s.indexOf(ch);
		return end < 0 ? s : s.substring(0, end);
	}
}
