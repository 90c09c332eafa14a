/*
 * Declares a resettable source that reports whether more remains and accepts two-int updates.
 */
package unnamed;

public interface PageSource {
  boolean hasMore();

  void update(final int i, final int i2);

  void reset();
}
