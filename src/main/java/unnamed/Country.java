/*
 * Parses one country record from split text fields: ISO code, name, dial code, comma-separated
 * calling codes, allowed national number lengths and trunk prefix characters, plus optional extra
 * names at slots 7 to 9. Number checks first strip leading trunk prefix characters, then compare
 * what remains against the allowed lengths. canonical points at the record itself when both
 * required names are present; otherwise it stays null until CountryTable.fillFrom sets it.
 */
package unnamed;

public final class Country {
	public final int index;
	public final String name;
	public final String isoCode;
	public final int dialCode;
	public final int[] codes;
	private int[] numberLengths;
	public final char[] trunkPrefixes;
	public String nameLocal;
	public String nameIntl;
	public String nameExtra;
	public Country canonical;
	private int maxNumberLength;

	/**
	 * Integer.parseInt throws NumberFormatException for a non-numeric dial code or list entry, and
	 * the table loader catches that exception to skip the line.
	 */
	Country(String[] fields, int recordIndex) {
		if (fields.length < 6)
			throw new IllegalArgumentException();
		String isoCode = fields[0];
		String labelName = fields[1];
		String rawDialCode = fields[2];
		String rawCodes = fields[3];
		String rawLengths = fields[4];
		String rawTrunkPrefixes = fields[5];
		if (labelName == null || rawDialCode == null)
			throw new IllegalArgumentException();
		index = recordIndex;
		name = labelName;
		this.isoCode = isoCode;
		dialCode = Integer.parseInt(rawDialCode);
		codes = CountryTable.splitCommaInts(rawCodes, ',');
		numberLengths = CountryTable.splitCommaInts(rawLengths, ',');
		if (numberLengths.length != 0) {
			int maxLength = numberLengths[0];
			for (int i = 1; i < numberLengths.length; i++) {
				int lengthValue = numberLengths[i];
				if (lengthValue > maxLength) {
					maxLength = lengthValue;
				}
			}
			maxNumberLength = maxLength;
		} else {
			// With no lengths listed, 14 serves as the ceiling, matching the top of the 5 to 14
			// range that hasValidLength accepts.
			maxNumberLength = 14;
		}
		trunkPrefixes = CountryTable.splitCommaChars(rawTrunkPrefixes, ',');
		if (fields.length > 7) {
			nameLocal = fields[7];
		} else {
			nameLocal = null;
		}
		if (fields.length > 8) {
			nameIntl = fields[8];
		} else {
			nameIntl = null;
		}
		if (fields.length > 9) {
			nameExtra = fields[9];
		} else {
			nameExtra = null;
		}
		if (hasNames()) {
			canonical = this;
		} else {
			canonical = null;
		}
	}

	public final boolean hasNames() {
		if (nameLocal == null
				|| nameLocal.trim().length() == 0
				|| nameIntl == null
				|| nameIntl.trim().length() == 0) {
			return false;
		}
		return true;
	}

	public final boolean hasValidLength(String value) {
		String stripped = stripTrunkPrefix(value);
		if (numberLengths.length == 0) {
			if (stripped.length() >= 5 && stripped.length() <= 14) {
				return true;
			}
			return false;
		}
		for (int i = 0; i < numberLengths.length; i++) {
			if (numberLengths[i] == stripped.length()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds back the count of stripped prefix characters. With a maximum of 9 and trunk prefix '0',
	 * "0712" gives 9 + 4 - 3 = 10.
	 */
	public final int expectedLength(String value) {
		String stripped = stripTrunkPrefix(value);
		return maxNumberLength + value.length() - stripped.length();
	}

	/**
	 * Removes the whole leading run of prefix characters, so "00712" with prefix '0' becomes
	 * "712". A string made only of prefix characters becomes empty.
	 */
	public final String stripTrunkPrefix(String source) {
		if (trunkPrefixes.length == 0)
			return source;
		int length = source.length();
		int index = 0;
		while (index < length) {
			boolean matched = false;
			for (int i = 0; i < trunkPrefixes.length; i++) {
				if (source.charAt(index) == trunkPrefixes[i]) {
					matched = true;
					break;
				}
			}
			if (!matched) {
				break;
			}
			index++;
		}
		return source.substring(index);
	}
}
