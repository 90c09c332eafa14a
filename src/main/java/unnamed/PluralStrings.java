package unnamed;

/**
 * Parallel arrays that pair each plural-form selector byte with its string.
 */
final class PluralStrings {
  public final byte[] selectors;
  public final String[] strings;

  public PluralStrings(byte[] selectors, String[] strings) {
    this.selectors = selectors;
    this.strings = strings;
  }
}
