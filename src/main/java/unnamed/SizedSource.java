/*
 * Pairs a SenderKeyData with a fixed count that size reports, for a FileSenderKeyStore.
 */
package unnamed;

final class SizedSource implements Sizeable {

    SenderKeyData source;
    private int count;
    private final FileSenderKeyStore owner;

    public SizedSource(FileSenderKeyStore this$0, SenderKeyData data, int i) {
        owner = this$0;
        source = data;
        count = i;
    }

    public final int size() {
        return count;
    }
}
