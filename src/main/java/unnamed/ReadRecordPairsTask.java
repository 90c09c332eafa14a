/*
 * Walks a chat's index file and data file in step and hands the consumer the data-file message
 * matched to each index record. For each record it reads messages until one's id and fromMe flag
 * match the record, skipping the others. A skipped message with the same key as the held one
 * replaces it. Delivery lags by one match: a matched message is held in m1 until the next match is
 * found or the data ends. Errors are logged, both files are closed, and run always returns true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class ReadRecordPairsTask extends NetTask {

    /** Chat sink receiving decoded messages. */
    private final ChatConsumer consumer;

    /** Chat jid whose files are read. */
    private final String jid;

    /** Create a task that decodes all messages for one chat. */
    public ReadRecordPairsTask(ChatConsumer consumer, String jid) {
        this.consumer = consumer;
        this.jid = jid;
    }

    /** Run the task. */
    public boolean run() {
        readPairs(consumer, jid);
        return true;
    }

    /** Stream index and data records together and deliver the matching messages to the consumer. */
    private static void readPairs(ChatConsumer consumer, String jid) {
        FileConnection uf = null;
        FileConnection rf = null;
        String pathU = FileCache.indexFilePath(jid);
        String pathC = FileCache.dataFilePath(jid);
        DataInputStream uis = null;
        DataInputStream cis = null;
        try {
            uf = AppUtils.openFileConnection(pathU, Connector.READ);
            rf = AppUtils.openFileConnection(pathC, Connector.READ);
            // If either file is missing, the method returns without delivering anything.
            if (!uf.exists() || !rf.exists()) {
                return;
            }

            uis = new DataInputStream(uf.openDataInputStream());
            cis = new DataInputStream(rf.openDataInputStream());

            Message m1 = null;
            try {
                while (true) {
                    IndexRecord ir = IndexRecord.readRecord(uis);
                    while (true) {
                        try {
                            Message m2 = MessageCodec.readFullMessage(cis, false);
                            // A null message, or one that does not match the current record, is
                            // skipped, but a later copy with the held message's key replaces the
                            // held one.
                            if (m2 == null || !m2.key.id.equals(ir.key) || m2.key.fromMe != ir.marked) {
                                if (m1 != null && m2 != null && m2.key.equals(m1.key)) {
                                    m1 = m2;
                                }

                                continue;
                            }

                            // The previous match is handed to the consumer only once the next
                            // record's match is found.
                            if (m1 != null) {
                                consumer.consume(m1);
                            }

                            m1 = m2;
                            break;

                        } catch (EOFException e) {
                            // At data-file EOF the held message is delivered when it matches the
                            // current record, and the EOF is rethrown to leave both loops.
                            if (m1 != null && m1.key.id.equals(ir.key) && m1.key.fromMe == ir.marked) {
                                consumer.consume(m1);
                            }

                            throw e;
                        }
                    }
                }
            } catch (EOFException e) {
                // An EOF from the index file, or one rethrown from the data loop, ends the walk,
                // and the held message, if any, is passed to the consumer.
                if (m1 != null) {
                    consumer.consume(m1);
                }
            }
        } catch (Exception e) {
            AppUtils.logEntry(-7028712478373824693L, new Object[] {
                                  e.toString()});
        } finally {
            // The closing log entry is written whether or not the read completed.
            AppUtils.logEntry(2715130734492944837L, new Object[] {});
            AppUtils.closeConnection(rf);
            AppUtils.closeConnection(uf);
            AppUtils.closeInput(uis);
            AppUtils.closeInput(cis);
        }
    }
}
