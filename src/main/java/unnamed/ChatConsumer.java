/*
 * Message sink; ChatDatabase.readPairs takes one as its consumer.
 */
package unnamed;

public interface ChatConsumer {

    void consume(Message msg);
}
