/*
 * Pairs an int index with an object value, readable through package-level static getters; neither
 * field is reassigned after construction.
 */
package unnamed;

public final class SettingEntry {
  private int index;
  private Object value;

  public SettingEntry(final int index, final Object value) {
    this.index = index;
    this.value = value;
  }

  static int getIndex(final SettingEntry entry) {
    return entry.index;
  }

  static Object getValue(final SettingEntry entry) {
    return entry.value;
  }
}
