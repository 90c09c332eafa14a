/*
 * Keeps one connection to a local message service, checks a protocol version with the service on
 * connect, then runs a receive thread (run) that sorts incoming messages. A caller of
 * requestAndWait registers a lock under its request id in pendingRequests, sends, and waits. The
 * receive thread replaces that lock with a BebReader for the reply and notifies it. Replies
 * without an id go to the key that pollOrderedKey returns. close clears the connection, which ends
 * the receive loop and wakes every waiting request so it fails.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Request/response client for a local message protocol service. Events whose
 * name is listed in the constructor are handed to a dispatcher thread, all
 * other messages are matched to waiting requests.
 */
public class BaseClient implements Runnable {

    private String serviceName;

    private String protocolVersion;

    /**
     * Major.minor version accepted by the service, or null when no version was asked for.
     */
    public String negotiatedVersion;

    /**
     * Null means not connected; run stops and requestAndWait fails once it is cleared.
     */
    private LocalMessageProtocolConnection connection;

    private String[] eventNames;

    /**
     * Created lazily by run when the first listed event arrives, then reused.
     */
    private MessageDispatcher dispatcher;

    /** Maps request ids to their lock object, later to the response reader. */
    private OrderedHashtable pendingRequests;

    /**
     * Counter behind nextRequestId; StatusSubscriber uses its own transaction ids instead.
     */
    private long nextId;

    public BaseClient(String serviceName, String protocolVersion) {

        this(serviceName, protocolVersion, null);
    }

    public BaseClient(String serviceName, String protocolVersion,
            String[] eventNames) {

        pendingRequests = new OrderedHashtable();
        nextId = 0;
        this.serviceName = serviceName;
        this.protocolVersion = protocolVersion;
        this.eventNames = eventNames;
    }

    public final boolean isConnected() {

        if (connection != null) {
            return true;
        }
        
        return false;
    }

    /**
     * Raises the closed-connection IOException through sneakyThrow so callers need not declare it.
     */
    private void checkConnected() {

        try {
            if (!isConnected()) {
                throw new IOException("ServiceConnection closed");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Does nothing if already connected. On any failure, including a rejected version, the
     * connection is closed before the error is rethrown.
     */
    public synchronized void connect() {

        try {
            if (connection != null) {
                return;
            }
            
            connection = LocalMessageConnections.openConnection(serviceName);
            
            if (protocolVersion != null) {
                // Ask the service which of the given protocol versions it supports
                BebWriter writer = new BebWriter();
                writer.startStruct("event");
                writer.writeAsciiString("name", "Common");
                writer.startStruct("message");
                writer.writeAsciiString("name", "ProtocolVersion");
                writer.writeUtf8String("versions", protocolVersion);
                writer.endStruct();
                writer.endStruct();

                byte[] data = writer.out.toByteArray();
                connection.send(data, 0, data.length);

                // Blocks for the one reply to the version request before the receive thread
                // exists, so run cannot take that reply.
                LocalMessageProtocolMessage message = connection.newMessage(null);
                connection.receive(message);

                String[] response = CommonMessage.parseCommonMessage(message.getData(),
                    message.getLength());

                if (response == null || response.length < 2
                        || !response[0].equalsIgnoreCase("ProtocolVersion")) {
                    throw new IOException("Invalid response");
                }

                // An empty version string in the reply means the service supports none of the
                // offered versions.
                negotiatedVersion = response[1].length() == 0 ? null : response[1];

                if (negotiatedVersion == null) {
                    close();
                    throw new IOException("no supported protocol version found");
                }

                // Keep only the major and minor parts of the version
                int firstDot = negotiatedVersion.indexOf('.');
                int secondDot = negotiatedVersion.indexOf('.', firstDot + 1);

                if (secondDot != -1) {
                    negotiatedVersion = negotiatedVersion.substring(0, secondDot);
                }

                // Fails if the version is not a number
                Double.parseDouble(negotiatedVersion);
            }
            
            // The receive thread starts only after negotiation has succeeded.
            new Thread(this).start();
        } catch (Throwable t) {
            close();
            throw sneakyThrow(t);
        }
    }

    /**
     * Safe to call again: once the connection is null, a later call only sets the dispatcher flag
     * and notifies it.
     */
    public void close() {

        if (connection != null) {
            LocalMessageConnections.closeConnection(connection);
            connection = null;

            // Wake up all requests still waiting for a response
            for (Enumeration e = pendingRequests.keys(); e.hasMoreElements();) {
                // Removing the entry makes the waiter's own remove return null, so requestAndWait
                // then fails through checkConnected with a closed-connection error.
                Object lock = pendingRequests.remove(e.nextElement());

                if (lock != null) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        }
        
        if (dispatcher != null) {
            dispatcher.running = false;

            synchronized (dispatcher) {
                dispatcher.notifyAll();
            }
        }
    }

    /**
     * Sends are serialized on this client's monitor.
     */
    private synchronized void sendBytes(byte[] data, int len) {

        try {
            checkConnected();
            connection.send(data, 0, len);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Synchronized so concurrent callers never receive the same id.
     */
    public final synchronized long nextRequestId() {

        return nextId++;
    }

    /**
     * Empty hook for subclasses; StatusSubscriber overrides it to parse its events.
     */
    protected void handleMessage(byte[] event) throws IOException, ServiceException {
    }

    /**
     * Sends a request and waits for its response; a timeout of 0 waits until
     * the response comes or the connection is closed.
     */
    protected final BebReader sendRequest(byte[] data, long id, long timeout)
            throws IOException, ServiceException {

        return requestAndWait(data, id, timeout);
    }

    /**
     * Waits at most 5000 ms for the reply.
     */
    public BebReader request(byte[] data, long id) {

        return requestAndWait(data, id, 5000L);
    }

    public final BebReader requestAndWait(byte[] data, long id, long timeout) {

        try {
            checkConnected();

            // The lock is registered before sending, and the send happens while holding it; run
            // must take the same lock to store the reply, so it cannot notify before this thread
            // is waiting.
            Object lock = new Object();
            Long iDWrapper = new Long(id);
            pendingRequests.putTracked(iDWrapper, lock, true);

            synchronized (lock) {
                sendBytes(data, data.length);

                try {
                    // On timeout or interrupt the wait just returns; the outcome is decided by
                    // what is left in pendingRequests.
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                }
            }

            Object o;

            // A missing entry means close removed it, so checkConnected throws the closed error. A
            // lock still present means no reply came, which gives a timeout.
            if (((o = pendingRequests.remove(iDWrapper)) == null) || !(o instanceof BebReader)) {
                checkConnected();
                throw new IOException("Request timed out");
            } else {
                return (BebReader)o;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads up to the transaction or discovery id of a message, or returns
     * null when the message has none.
     */
    private static final Long extractRequestId(BebReader reader) {

        try {
            BebElement element;
            String s;

            do {
                element = reader.nextElement();

                s = element.name;
                if ("event".equalsIgnoreCase(s) && element.type == -2) {
                    element = null;
                    break;
                }
            } while (!"trans_id".equalsIgnoreCase(s) && !"discovery_id".equalsIgnoreCase(s));

            if (element == null) {
                return null;
            }

            long id;

            // Only type codes 2, 4, 5 and 7 are accepted as ids; any other type fails with a
            // ServiceException.
            switch (element.type) {
                case 2:
                    element.checkType((byte) 2);
                    id = (int) element.value;
                    break;

                case 4:
                    id = element.getChar();
                    break;

                case 5:
                    id = element.getShort();
                    break;

                case 7:
                    id = element.getULong();
                    break;

                default:
                    throw new ServiceException("Invalid element type");
            }

            return new Long(id);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Receive loop started by connect. It runs while the connection field is non-null and receives
     * through a local copy, so close ends it after the current message or when a receive fails.
     */
    public void run() {

        Object lock = null;
        byte[] raw = null;
        LocalMessageProtocolConnection connection = this.connection;
        LocalMessageProtocolMessage message = null;

        if (connection != null) {
            message = connection.newMessage(null);
        }

        while (this.connection != null) {
            try {
                connection.receive(message);
            } catch (IOException ioe) {
                // A receive IOException closes the client, which also fails every waiting request.
                close();
                return;
            } catch (RuntimeException e) {
                throw e;
            }

            try {
                // The payload is copied because the same message object is reused by the next
                // receive.
                raw = new byte[message.getLength()];
                System.arraycopy(message.getData(), 0, raw, 0, raw.length);
                BebReader reader = new BebReader(raw);
                String name = readEventName(reader);

                if (this.connection != null) {
                    boolean flag = false;

                    // Listed events go to the dispatcher and skip request matching entirely.
                    if (eventNames != null) {
                        for (int i = 0; i < eventNames.length; i++) {
                            if (eventNames[i].equalsIgnoreCase(name)) {
                                flag = true;
                                break;
                            }
                        }

                        if (flag) {
                            if (dispatcher == null) {
                                dispatcher = new MessageDispatcher(this);
                                new Thread(dispatcher).start();
                            }

                            dispatcher.enqueue(raw);
                            continue;
                        }
                    }

                    Long requestId = extractRequestId(reader);

                    // Without an id the scan has consumed the message, so a fresh reader,
                    // positioned after the event name, is built for the waiter.
                    if (requestId == null) {                        
                        reader = new BebReader(raw);
                        name = readEventName(reader);
                    }

                    if (requestId == null) {
                        // An id-less reply is given to the key that pollOrderedKey returns.
                        requestId = (Long)pendingRequests.pollOrderedKey();
                    }

                    // Replies for unknown or already finished ids are dropped. The reader replaces
                    // the lock under the lock's monitor before the waiter is woken.
                    if ((lock = pendingRequests.get(requestId)) != null) {
                        synchronized (lock) {
                            pendingRequests.putTracked(requestId, reader, false);
                            lock.notifyAll();
                        }
                    }
                } else {
                    return;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Consumes the opening event element and its name field, so the reader is left at the next
     * field.
     */
    private static String readEventName(BebReader reader) {
        reader.expectElement("event", 14);

        return reader.expectName("name").getAsciiString();
    }

    /** Throws a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked under erasure, so the original exception propagates unchanged; the
        // return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
