/*
 * Immutable string wrapper used as a key, equal to another TextKey only when the exact classes
 * match and both values are equal or both null; hashCode and toString come from the value.
 */
package unnamed;

public final class TextKey {

	private final String value;

	public TextKey(String value) {
		this.value = value;
	}

	public final String toString() { return value; }

	public final int hashCode() { return value.hashCode(); }

	public final boolean equals(Object o) {
		if (this == o)
			return true;

		if (o == null)
			return false;

		if (getClass() != o.getClass())
			return false;

		TextKey other = (TextKey) o;

		if (value == null) {
			if (other.value != null)
				return false;

		} else if (!value.equals(other.value))
			return false;

		return true;
	}
}
