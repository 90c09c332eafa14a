/* Stand-in for the phone's "sms:" connection scheme (JSR-120), which MicroEmulator lacks: Connector.open("sms://...") finds this class by the scheme's name. */
package org.microemu.cldc.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * A MessageConnection that sends and receives through an SMS centre stand-in on
 * this machine, at the host:port of the system property sms.center (e.g.
 * "127.0.0.1:5100"). Each message is one UTF-8 line "to<TAB>from<TAB>text", with
 * '\', tab, CR and newline in the fields written as \\, \t, \r and \n.
 * send opens a TCP connection, writes the line and closes it: "to" is the address
 * after "sms://" ("+number[:port]"), "from" this phone's number (system property
 * sms.number, may be empty) and, for a server connection, ":port".
 * A server connection ("sms://:port") receives: at its first receive it connects,
 * writes "listen<TAB>port" (and "<TAB>number" when sms.number is set) and then reads the lines the centre pushes to that port.
 * Without sms.center, send and receive throw IOException.
 */
public class Connection implements ConnectionImplementation, MessageConnection {

    private String url;
    private String number;   // "+number" of a client connection, "" for a server connection
    private int port = -1;
    private Socket listener;
    private BufferedReader pushed;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IllegalArgumentException("not an sms URL: " + name);
        }
        url = name;
        String address = name.substring(6);
        int colon = address.indexOf(':');
        number = colon == -1 ? address : address.substring(0, colon);
        try {
            if (colon != -1) {
                port = Integer.parseInt(address.substring(colon + 1));
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad port in " + name);
        }
        if (number.length() == 0 && port == -1) {
            throw new IllegalArgumentException("no number or port in " + name);
        }
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, number.length() > 0 ? url : null);
    }

    public Message newMessage(String type, String address) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new Text(address, null);
    }

    public void send(Message msg) throws IOException {
        String to = msg.getAddress();
        if (to == null || !to.startsWith("sms://")) {
            throw new IllegalArgumentException("bad address: " + to);
        }
        checkOpen();
        String text = ((TextMessage) msg).getPayloadText();
        String from = System.getProperty("sms.number", "");
        if (number.length() == 0) {
            from = from + ":" + port;
        }
        Socket s = connect();
        try {
            Writer w = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            w.write(escape(to.substring(6)) + "\t" + escape(from) + "\t" + escape(text == null ? "" : text) + "\n");
            w.flush();
        } finally {
            s.close();
        }
    }

    public Message receive() throws IOException {
        BufferedReader in;
        synchronized (this) {
            checkOpen();
            if (number.length() > 0) {
                throw new IOException("a client connection cannot receive: " + url);
            }
            if (pushed == null) {
                listener = connect();
                OutputStream out = listener.getOutputStream();
                String own = System.getProperty("sms.number", "");
                out.write(("listen\t" + port + (own.length() == 0 ? "" : "\t" + escape(own)) + "\n").getBytes("UTF-8"));
                out.flush();
                pushed = new BufferedReader(new InputStreamReader(listener.getInputStream(), "UTF-8"));
            }
            in = pushed;
        }
        while (true) {
            String line = in.readLine();
            if (line == null) {
                throw new IOException("SMS centre closed the connection");
            }
            int t1 = line.indexOf('\t');
            int t2 = t1 == -1 ? -1 : line.indexOf('\t', t1 + 1);
            if (t2 != -1) {
                return new Text("sms://" + unescape(line.substring(t1 + 1, t2)), unescape(line.substring(t2 + 1)));
            }
        }
    }

    public synchronized void close() throws IOException {
        closed = true;
        if (listener != null) {
            listener.close();
        }
    }

    private synchronized void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
    }

    private static Socket connect() throws IOException {
        String center = System.getProperty("sms.center");
        if (center == null || center.length() == 0) {
            throw new IOException("no SMS centre: the system property sms.center is not set");
        }
        int colon = center.lastIndexOf(':');
        try {
            return new Socket(colon == -1 ? "127.0.0.1" : center.substring(0, colon),
                    Integer.parseInt(center.substring(colon + 1)));
        } catch (NumberFormatException e) {
            throw new IOException("bad sms.center: " + center);
        }
    }

    private static String escape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                b.append("\\\\");
            } else if (c == '\t') {
                b.append("\\t");
            } else if (c == '\n') {
                b.append("\\n");
            } else if (c == '\r') {
                b.append("\\r");
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static String unescape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                b.append(c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static final class Text implements TextMessage {
        private final String address;
        private String text;

        Text(String address, String text) {
            this.address = address;
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
