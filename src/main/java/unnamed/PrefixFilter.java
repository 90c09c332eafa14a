/*
 * Matches file-name keys that start with the file prefix of the given SenderKeyName.
 */
package unnamed;

final class PrefixFilter implements KeyMatcher {

    private final SenderKeyName prefixSource;
    private final FileSenderKeyStore outer;

    PrefixFilter(FileSenderKeyStore this$0, SenderKeyName severKeyIdToIgnore) {
        outer = this$0;
        prefixSource = severKeyIdToIgnore;
    }

    /**
     * The key must be a String; any other type fails the cast.
     */
    public final boolean matches(Object key) {
        String filename = (String)key;
        return filename.startsWith(prefixSource.getFilePrefix());
    }
}
