/*
 * Groups a key name, version, counter, last-entry flag and payload bytes for a FileSenderKeyStore.
 */
package unnamed;

final class StagedEntry {

    String keyName;
    boolean isLast;
    int version;
    int counter;
    byte[] payload;
    private final FileSenderKeyStore owner;

    StagedEntry(FileSenderKeyStore this$0) {
        owner = this$0;
    }
}
