/*
 * Key matcher that accepts string keys beginning with a fixed prefix; StoredReceiptStore uses it
 * to drop one chat's timestamps.
 */
package unnamed;

final class PrefixFilter2 implements KeyMatcher {
    private final String prefix;
    private final StoredReceiptStore store;

    PrefixFilter2(StoredReceiptStore store, String prefix) {
        this.store = store;
        this.prefix = prefix;
    }

    public final boolean matches(Object key) {
        String filter = (String) key;
        return filter.startsWith(prefix);
    }
}
