package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Sends the metrics to the server as field stats over the chat connection: the records
 * are collected in a buffer, which is sent whenever the connection is logged in.
 * <p/>
 * A record is its kind (1 byte), its id (3 bytes, little-endian) and its value: a type
 * byte, then for 1 a number as 8 bytes, for 2 a double as 8 bytes, for 3 a text as a
 * 2-byte length and its UTF-8 bytes.
 */
public final class Transport extends SafeThread {
    private static final int MAX_BUFFERED = 4096;

    private final MetricsManager manager;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
    private boolean active = true;
    private byte[] inFlight = null;

    public Transport(MetricsManager manager) {
        super("metrics transport");
        this.manager = manager;
    }

    /** Adds a record with the value. @return false if it cannot be taken now */
    public final synchronized boolean sendValue(int kind, int id, Object value) {
        byte[] payload;
        int type;
        if (value instanceof Double) {
            type = 2;
            payload = longBytes(Double.doubleToLongBits(((Double) value).doubleValue()));
        } else if (value instanceof Integer) {
            type = 1;
            payload = longBytes(((Integer) value).intValue());
        } else if (value instanceof Long) {
            type = 1;
            payload = longBytes(((Long) value).longValue());
        } else if (value instanceof Boolean) {
            type = 1;
            payload = longBytes(((Boolean) value).booleanValue() ? 1L : 0L);
        } else {
            type = 3;
            byte[] text = AppUtils.encodeUtf8(String.valueOf(value), false);
            int length = Math.min(text.length, 0xFFFF);
            payload = new byte[2 + length];
            payload[0] = (byte) (length >> 8);
            payload[1] = (byte) length;
            System.arraycopy(text, 0, payload, 2, length);
        }
        byte[] record = new byte[5 + payload.length];
        record[0] = (byte) kind;
        record[1] = (byte) id;
        record[2] = (byte) (id >> 8);
        record[3] = (byte) (id >> 16);
        record[4] = (byte) type;
        System.arraycopy(payload, 0, record, 5, payload.length);
        return sendRaw(record);
    }

    private static byte[] longBytes(long value) {
        byte[] bytes = new byte[8];
        AppUtils.writeLong(bytes, value, 0);
        return bytes;
    }

    /** Adds an encoded record. @return false if it cannot be taken now */
    public final synchronized boolean sendRaw(byte[] record) {
        if (!active || buffer.size() + record.length > MAX_BUFFERED) {
            return false;
        }
        buffer.write(record, 0, record.length);
        notifyAll();
        return true;
    }

    /** Drops the records not sent yet. */
    static void reset(Transport transport) {
        synchronized (transport) {
            transport.buffer.reset();
        }
    }

    /** Whether records are taken. */
    static void setActive(Transport transport, boolean active) {
        synchronized (transport) {
            transport.active = active;
            transport.notifyAll();
        }
    }

    public final void execute() throws InterruptedException {
        while (true) {
            byte[] data;
            synchronized (this) {
                while (buffer.size() == 0 || inFlight != null) {
                    wait();
                }
                data = buffer.toByteArray();
                buffer.reset();
                inFlight = data;
            }
            ConnectionManager.getInstance().waitForState("metrics", true, true, 0L);
            ChatConnectionRunner runner = MainController.getInstance().chatRunner;
            StanzaProcessor chat = runner == null ? null : runner.chat;
            if (chat == null) {
                // the connection went away again: try once it is back
                delivered(data, false);
                Thread.sleep(5000L);
                continue;
            }
            Delivery delivery = new Delivery(this, data);
            chat.sendFieldStats(data, Long.toString(System.currentTimeMillis() / 1000L), delivery, delivery, null, false);
        }
    }

    /** The server has the data, or it failed and the data goes back in front of the buffer. */
    private synchronized void delivered(byte[] data, boolean sent) {
        if (!sent) {
            byte[] newer = buffer.toByteArray();
            buffer.reset();
            buffer.write(data, 0, data.length);
            if (buffer.size() + newer.length <= MAX_BUFFERED) {
                buffer.write(newer, 0, newer.length);
            }
            AppUtils.logEntry(0L, new Object[] { "metrics not sent, kept", String.valueOf(buffer.size()) });
        }
        inFlight = null;
        notifyAll();
    }

    private static final class Delivery implements Runnable, ErrorCallback {
        private final Transport transport;
        private final byte[] data;

        Delivery(Transport transport, byte[] data) {
            this.transport = transport;
            this.data = data;
        }

        public final void run() {
            transport.delivered(data, true);
        }

        public final void onError(int error) {
            transport.delivered(data, false);
        }
    }
}
