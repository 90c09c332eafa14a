/*
 * Pairs a key name with an index for a FileSenderKeyStore.
 */
package unnamed;

final class PendingEntry {

    String keyName;
    int index;
    private final FileSenderKeyStore owner;

    PendingEntry(FileSenderKeyStore this$0) {
        owner = this$0;
    }
}
