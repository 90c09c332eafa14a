/* Part of the stand-in for Nokia's com.nokia.mid.s40.io (no registry serves it): the client end of a "localmsg:" connection, opened by org.microemu.cldc.localmsg.Connection. Not a Nokia API. */
package com.nokia.mid.s40.io;

import java.io.IOException;
import java.util.Vector;

/**
 * send hands each message to the service's LocalServices handler, or queues it
 * until receive finds one; receive blocks until the handler delivers a message.
 * With no handler for the service, receive throws IOException.
 */
public class LocalServiceConnection implements LocalMessageProtocolConnection {

    private final String service;
    private final Vector unsent = new Vector();
    private final Vector replies = new Vector();
    private boolean closed;

    /** url: "localmsg://<service>" (anything after ';' is ignored). */
    public LocalServiceConnection(String url) {
        String s = url.substring(url.indexOf("://") + 3);
        int semi = s.indexOf(';');
        service = semi == -1 ? s : s.substring(0, semi);
    }

    /** The service name from the URI. */
    public String getService() {
        return service;
    }

    public LocalMessageProtocolMessage newMessage(byte[] data) {
        return new Msg(data);
    }

    public void send(byte[] data, int offset, int length) throws IOException {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        LocalServices.Handler handler;
        synchronized (this) {
            if (closed) {
                throw new IOException("connection closed");
            }
            handler = LocalServices.get(service);
            if (handler == null) {
                unsent.addElement(copy);
                return;
            }
        }
        handler.received(this, copy);
    }

    public void receive(LocalMessageProtocolMessage msg) throws IOException {
        LocalServices.Handler handler = LocalServices.get(service);
        if (handler == null) {
            throw new IOException("no local service " + service + " on this machine");
        }
        while (true) {
            byte[] queued;
            synchronized (this) {
                if (unsent.size() == 0) {
                    break;
                }
                queued = (byte[]) unsent.elementAt(0);
                unsent.removeElementAt(0);
            }
            handler.received(this, queued);
        }
        byte[] reply;
        synchronized (this) {
            while (replies.size() == 0 && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            if (closed) {
                throw new IOException("connection closed");
            }
            reply = (byte[]) replies.elementAt(0);
            replies.removeElementAt(0);
        }
        Msg m = (Msg) msg;
        if (m.data == null || m.data.length < reply.length) {
            m.data = new byte[reply.length];
        }
        System.arraycopy(reply, 0, m.data, 0, reply.length);
        m.length = reply.length;
    }

    /** For the service's handler: a message for this client's receive. */
    public synchronized void deliver(byte[] message) {
        if (!closed) {
            replies.addElement(message);
            notifyAll();
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    private static final class Msg implements LocalMessageProtocolMessage {
        byte[] data;
        int length;

        Msg(byte[] data) {
            this.data = data;
            this.length = data == null ? 0 : data.length;
        }

        public byte[] getData() {
            return data;
        }

        public int getLength() {
            return length;
        }
    }
}
