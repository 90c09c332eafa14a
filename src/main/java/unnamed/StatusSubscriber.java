/*
 * Client for the status service. create connects with version 2.0, subscribe registers one
 * listener, and uninstall asks for an application to be removed silently. Each request is built
 * with writeHeader, which stamps a transaction id that the base receive thread uses to route the
 * reply back. StatusNotification events are queued by the base class and parsed in handleMessage,
 * which forwards the application id and data to the listener.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class StatusSubscriber extends BaseClient {

    /**
     * Last transaction id handed out; it starts at 0, so the first id is 1.
     */
    private int transactionCounter;

    private AppStatusListener listener;

    private static final String[] SUBSCRIBED_EVENTS = {
        "StatusNotification"
    };

    public static StatusSubscriber create() {

        StatusSubscriber subscriber = new StatusSubscriber();
        subscriber.connect();

        return subscriber;
    }

    private StatusSubscriber() {

        super("localmsg://nokia.service-cam", "2.0", SUBSCRIBED_EVENTS);
    }

    public final void close() {

        super.close();
    }

    public final synchronized long subscribe(AppStatusListener listener) {

        if (listener == null) {
            throw new NullPointerException();
        }

        // Only one listener per client is allowed; a second subscribe fails.
        if (this.listener != null) {
            throw new IllegalStateException("Already subscribed");
        }

        BebWriter writer = new BebWriter();
        int id = writeHeader("StatusSubscribe", writer);
        // Closes the event struct, so this request carries only the header.
        writer.endStruct();

        BebReader reader = request(writer.out.toByteArray(), id);
        // After an OK status, the reply holds an unsigned long, which is returned to the caller.
        checkResult(reader, false);
        long result = reader.nextElement().getULong();
        // The listener is set only after checkResult passes, so a failed subscribe leaves the
        // client free to try again.
        this.listener = listener;
        reader.getEnd();

        return result;
    }

    public final synchronized void uninstall(AppIdentifier identifier) {

        BebWriter writer = new BebWriter();
        int id = writeHeader("Uninstall", writer);

        // The application is identified by uaid, source or name and vendor
        String unionName = "app_identifier";
        // The union is written by hand: a type byte, then a length of 1 plus the name length plus
        // 1 (16 for app_identifier), then the name.
        writer.checkType((byte) 15);
        writer.writeInt(1 + unionName.length() + 1);
        writer.writeByte(15);
        writer.writeCString(unionName);
        writer.pushType((byte) 15);

        // Exactly one member is written, in priority order: uaid, then source, then name and
        // vendor.
        if (identifier.uaid != null) {
            writer.writeULong("uaid", identifier.uaid.longValue());
        } else if (identifier.source != null) {
            writer.writeUtf16String("source", identifier.source);
        } else {
            writer.startStruct("app_name");
            writer.writeString("name", identifier.name);
            writer.writeString("vendor", identifier.vendor);
            writer.endStruct();
        }

        writer.popType((byte) 15);
        writer.writeInt(0);
        writer.writeBoolean("silent", true);
        writer.endStruct();

        BebReader reader = request(writer.out.toByteArray(), id);
        // Uninstall replies carry a message after the status, and that message becomes the
        // exception text.
        checkResult(reader, true);
        reader.getEnd();
    }

    protected final void handleMessage(byte[] event) throws IOException {

        AppStatusListener listener;

        // The listener is read once into a local; without one, the event is ignored.
        if ((listener = this.listener) == null) {
            return;
        }

        BebReader reader = new BebReader(event, 0, event.length);
        reader.useUtf8 = true;

        reader.getStart(14);

        if (!"StatusNotification".equalsIgnoreCase(reader.nextElement().getAsciiString())) {
            return;
        }

        // Fields are read in fixed order: app id, status, reason, application group, a name list,
        // and a trailing string.
        String app_id = reader.nextElement().getString();
        int status = (int)reader.nextElement().getULong();
        int reason = (int)reader.nextElement().getULong();
        ApplicationData app = null;

        try {
            reader.getStart(15);
            app = new ApplicationData(reader);
            reader.getEnd();
        } catch (ServiceException exception) {
            // A parse failure in ApplicationData is rethrown as the IOException that handleMessage
            // declares.
            throw new IOException("Message error: " + exception);
        }

        Vector vector = new Vector();
        reader.getStart(16);

        while (!reader.isGroupEnd()) {
            vector.addElement(reader.nextElement().getString());
        }

        String names[] = new String[vector.size()];
        vector.copyInto(names);
        reader.getEnd();
        reader.nextElement().getString();
        
        listener.notifyAppStatus(app_id, app);
    }

    /**
     * Returns the next transaction id, wrapping to 0 after 0xffff.
     */
    private synchronized int nextTransactionId() {

        ++transactionCounter;
        
        // Example: after 65535 the counter becomes 65536, is reset, and 0 is returned.
        if (transactionCounter > 0xffff) {
            transactionCounter = 0;
        }
        
        return transactionCounter;
    }

    /**
     * Opens the event struct without closing it; callers append their fields and then call
     * endStruct.
     */
    private int writeHeader(String event, BebWriter writer) {

        int id = nextTransactionId();
        writer.startStruct("event");
        writer.writeAsciiString("name", event);
        writer.writeUShort("trans_id", id);

        return id;
    }

    public final BebReader request(byte[] data, long id) {

        BebReader reader = super.request(data, id);
        // Every reply reader is switched to UTF-8 before any field is read from it.
        reader.useUtf8 = true;

        return reader;
    }

    /**
     * Throws when the status of the response is not OK.
     */
    private static final void checkResult(BebReader reader,
            boolean chkMsg) {

        try {
            // The first field after the id is the status string; when chkMsg is set, a message
            // follows it.
            String status = reader.nextElement().getString();
            String msg = status;

            if (chkMsg) {
                msg = reader.nextElement().getString();
            }

            if (!"OK".equalsIgnoreCase(status)) {
                throw new ServiceException(msg);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Throws a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
