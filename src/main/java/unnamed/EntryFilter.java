/*
 * Decides whether a loaded record at an index counts toward EntryLoader's requested total.
 */
package unnamed;

public interface EntryFilter {
    boolean accept(int index, CachedRecord entry);
}
