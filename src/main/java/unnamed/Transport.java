package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Sends the metrics to the server as field stats over the chat connection.
 * Each record is the kind (a byte), the id (3 bytes, low byte first) and the
 * value: a number as a double, a text as UTF. Records wait, up to a limit,
 * until the connection is up; after a reset the transport takes none until
 * the next connection.
 */
final class Transport extends SafeThread {
    private static final int MAX_PENDING_BYTES = 4096;
    private static final long SEND_INTERVAL = 60000L;

    private final Vector pending = new Vector();
    private int pendingBytes = 0;
    private boolean active = true;

    Transport(MetricsManager owner) {
        super("metrics transport");
    }

    /** Takes one value; false when it can not be taken now. */
    final boolean sendValue(int kind, int id, Object value) {
        byte[] record;
        try {
            record = encode(kind, id, value);
        } catch (IOException e) {
            AppUtils.logEntry(-5153372614298836471L, new Object[] { new StringBuffer().append(id).toString(), e });
            return false;
        }
        return record != null && sendRaw(record);
    }

    /** Takes one encoded record; false when it can not be taken now. */
    final synchronized boolean sendRaw(byte[] record) {
        if (!this.active || this.pendingBytes + record.length > MAX_PENDING_BYTES) {
            return false;
        }
        this.pending.addElement(record);
        this.pendingBytes += record.length;
        notify();
        return true;
    }

    /** Drops the records not sent yet. */
    static void reset(Transport transport) {
        synchronized (transport) {
            transport.pending.removeAllElements();
            transport.pendingBytes = 0;
        }
    }

    static void setActive(Transport transport, boolean active) {
        synchronized (transport) {
            transport.active = active;
            transport.notify();
        }
    }

    public final void execute() throws InterruptedException {
        while (true) {
            byte[] batch = null;
            synchronized (this) {
                if (this.pending.isEmpty()) {
                    wait(SEND_INTERVAL);
                }
            }
            MainController controller = MainController.getInstance();
            StanzaProcessor processor = controller.getStanzaProcessor();
            if (processor != null && controller.isConnected()) {
                synchronized (this) {
                    this.active = true;
                    if (!this.pending.isEmpty()) {
                        batch = join(this.pending, this.pendingBytes);
                        this.pending.removeAllElements();
                        this.pendingBytes = 0;
                    }
                }
            }
            if (batch != null) {
                processor.sendFieldStats(batch, "metrics", null, null, null, false);
                AppUtils.logEntryUnflushed(2246015712090846373L, new Object[] { new StringBuffer().append(batch.length).toString() });
            }
            Thread.sleep(SEND_INTERVAL);
        }
    }

    private static byte[] join(Vector records, int size) {
        byte[] batch = new byte[size];
        int offset = 0;
        for (int i = 0; i < records.size(); i++) {
            byte[] record = (byte[]) records.elementAt(i);
            System.arraycopy(record, 0, batch, offset, record.length);
            offset += record.length;
        }
        return batch;
    }

    private static byte[] encode(int kind, int id, Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(16);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(kind);
        out.writeByte(id & 0xFF);
        out.writeByte((id >> 8) & 0xFF);
        out.writeByte((id >> 16) & 0xFF);
        if (value instanceof String) {
            out.writeUTF((String) value);
        } else if (value instanceof Double) {
            out.writeDouble(((Double) value).doubleValue());
        } else if (value instanceof Integer) {
            out.writeDouble((double) ((Integer) value).intValue());
        } else if (value instanceof Long) {
            out.writeDouble((double) ((Long) value).longValue());
        } else if (value instanceof Boolean) {
            out.writeDouble(((Boolean) value).booleanValue() ? 1.0 : 0.0);
        } else {
            return null;
        }
        out.flush();
        return bytes.toByteArray();
    }
}
