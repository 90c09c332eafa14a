/*
 * Reads country records from the bundled countries.tsv resource, one tab-separated line per
 * Country. Records come either from an open stream or from a cached array. loadAll streams every
 * valid line into entries, clears their extra name fields and sets loaded; after that, getEntry
 * reads from the cache whenever no reader is open. findBest forces a fresh stream, so fillFrom can
 * copy names the cache no longer holds. Each public lookup ends with close, which drops the reader
 * so that later calls fall back to the cache.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

class CountryTable {
	private static boolean loaded = false;
	private static Object[] entries = null;
	private static InputStream stream = null;
	private static InputStreamReader reader = null;
	private static LineReader2 lineReader = null;

	private static synchronized void ensureLoaded() throws IOException {
		load(false);
	}

	/**
	 * Without force, a table that is already loaded opens no stream. With force, any current
	 * stream is closed and the resource is reopened from the start.
	 */
	private static synchronized void load(boolean force) throws IOException {
		if (loaded && !force)
			return;
		close();

		stream = CountryTable.class.getResourceAsStream("/countries.tsv");
		if (stream == null) {
			throw new IOException("countries/load/countries.tsv/not-found");
		}

		reader = new InputStreamReader(stream, AppConstants.utf8Charset);
		lineReader = new LineReader2(reader);
	}

	/**
	 * The index is used only for the cache. While streaming, each call returns the next parsable
	 * line, so callers must ask for indexes in order from 0. Lines rejected by Country are logged
	 * and skipped, so a record's index counts returned entries, not file lines.
	 */
	private static synchronized Country getEntry(int index) {
		if (loaded && lineReader == null) {
			if (index < 0 || index >= entries.length)
				return null;
			return (Country) entries[index];
		}

		if (lineReader == null)
			return null;

		String line;
		while ((line = lineReader.readLine()) != null) {
			// Ten slots cover every field Country reads. Missing trailing fields stay null, and
			// anything after the tenth separator is dropped.
			String[] fields = splitInto(line, '\t', new String[10]);
			Country entry;
			try {
				entry = new Country(fields, index);
			} catch (NumberFormatException ex) {
				AppUtils.logEntry(3610002787832121965L, new Object[] { line });
				continue;
			} catch (IllegalArgumentException ex) {
				AppUtils.logEntry(-2364129380094741690L, new Object[] { line });
				continue;
			}
			return entry;
		}

		return null;
	}

	/**
	 * Each call rebuilds entries. The first call reads them from the stream; later calls copy the
	 * cached array through getEntry, because once loaded is set, ensureLoaded opens nothing.
	 */
	public static synchronized void loadAll() throws IOException {
		try {
			ensureLoaded();
			Vector countries = new Vector<Country>();

			for (int i = 0;; i++) {
				Country country = getEntry(i);
				if (country == null)
					break;

				country.nameLocal = null;
				country.nameIntl = null;
				country.nameExtra = null;
				countries.addElement(country);
			}

			Object[] newEntries = new Object[countries.size()];
			countries.copyInto(newEntries);
			entries = newEntries;
			loaded = true;
		} finally {
			close();
		}
	}

	private static synchronized void close() {
		AppUtils.closeReader(lineReader);
		AppUtils.closeReader(reader);
		lineReader = null;
		reader = null;
		AppUtils.closeInput(stream);
		stream = null;
	}

	private static char[] splitChars(String text, char separator) {
		String[] parts = split(text, separator);
		char[] result = new char[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (part.length() != 1) {
				throw new NumberFormatException("countries/char-field/invalid-size");
			}
			result[i] = part.charAt(0);
		}
		return result;
	}

	private static int[] splitInts(String text, char separator) {
		String[] parts = split(text, separator);
		int[] result = new int[parts.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt(parts[i]);
		}
		return result;
	}

	public static String[] split(String text, char separator) {
		if (text == null || text.trim().length() == 0)
			return new String[0];

		int index = 0;
		int count = 1;
		// Counts separators to size the array. For "1,7" one comma is found at index 1, giving 2
		// parts.
		while ((index = (text.indexOf(separator, index) + 1)) != 0) {
			count++;
		}

		return splitInto(text, separator, new String[count]);
	}

	private static String[] splitInto(String text, char separator,
			String[] result) {
		if (text == null || text.trim().length() == 0)
			return result;

		int count = result.length;
		int start = 0;

		for (int i = 0; i < count; i++) {
			int end = text.indexOf(separator, start);
			if (end == -1) {
				result[i] = text.substring(start);
				break;
			}
			result[i] = text.substring(start, end);
			start = end + 1;
		}

		return result;
	}

	public static Country getCountry(int index) throws IOException {
		loadAll();
		return (Country) entries[index];
	}

	public static int count() throws IOException {
		loadAll();
		return entries.length;
	}

	public static int indexOfCallingCode(int callingCode) throws IOException {
		loadAll();
		for (int i = 0; i < entries.length; i++) {
			int[] codes = ((Country) entries[i]).codes;
			for (int j = 0; j < codes.length; j++) {
				if (codes[j] == callingCode) {
					return i;
				}
			}
		}
		return -1;
	}

	public static Country lookupExact(String text) throws IOException {
		loadAll();
		return findExact(text);
	}

	/**
	 * Compares the whole text against each dial code as a decimal string, so "44" finds dial code
	 * 44 but "+44" finds nothing. Returns null when no entry matches.
	 */
	public static synchronized Country findExact(String text) throws IOException {
		try {
			ensureLoaded();
			int index = 0;
			Country country;
			do {
				country = getEntry(index++);
				if (country == null)
					return null;
			} while (!text.equals(Integer.toString(country.dialCode)));
			return country;
		} finally {
			close();
		}
	}

	public static Country lookupPrefix(String text) throws IOException {
		loadAll();
		return findPrefix(text);
	}

	/**
	 * Returns the first entry in table order whose dial code is a prefix of the text after one
	 * leading '+'. For example, "+447700" matches 44 unless an earlier entry with dial code 4
	 * exists. No match throws NumberFormatException.
	 */
	public static synchronized Country findPrefix(String text) throws IOException {
		if (text.length() != 0 && text.charAt(0) == '+') {
			text = text.substring(1);
		}

		label: {
			try {
				int index = 0;
				ensureLoaded();
				Country country;
				do {
					country = getEntry(index++);
					if (country == null)
						break label;
				} while (!text.startsWith(Integer
						.toString(country.dialCode)));
				return country;
			} finally {
				close();
			}
		}

		throw new NumberFormatException();
	}

	/**
	 * Leaves a record that already has both names untouched. Otherwise it copies the names from
	 * findBest's choice and points canonical at that entry.
	 */
	public static synchronized void fillFrom(Country target) throws IOException {
		if (target.hasNames())
			return;

		Country exactMatch = findBest(target.isoCode, target.dialCode);
		if (exactMatch != null) {
			target.nameLocal = exactMatch.nameLocal;
			target.nameIntl = exactMatch.nameIntl;
			target.nameExtra = exactMatch.nameExtra;
			target.canonical = exactMatch;
		}
	}

	// Prefers a named entry with the same ISO code; otherwise a named entry
	// sharing the dial code.
	private static synchronized Country findBest(String isoCode, int dialCode) throws IOException {
		try {
			load(true);
			Country bestDialMatch = null;
			boolean sawIsoMatchWithoutNames = false;
			int index = 0;
			// The scan stops early once both an unnamed ISO match and a named dial-code match have
			// been seen, whichever came first.
			while (true) {
				Country candidate = getEntry(index++);
				if (candidate == null)
					break;

				boolean hasNames = candidate.hasNames();
				boolean isoMatch = candidate.isoCode.equals(isoCode);
				if (isoMatch) {
					if (hasNames)
						return candidate;
					if (bestDialMatch != null)
						return bestDialMatch;
					sawIsoMatchWithoutNames = true;
				} else if (candidate.dialCode == dialCode) {
					if (hasNames) {
						if (sawIsoMatchWithoutNames)
							return candidate;
						bestDialMatch = candidate;
					}
				}
			}
			if (bestDialMatch != null) {
				return bestDialMatch;
			}

			return null;
		} finally {
			close();
		}
	}

	static int[] splitCommaInts(String text, char separator) {
		return splitInts(text, ',');
	}

	static char[] splitCommaChars(String text, char separator) {
		return splitChars(text, ',');
	}
}
