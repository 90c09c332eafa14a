/* Stand-in for the phone network's SMS centre, as the sms:// stand-in (org.microemu.cldc.sms.Connection) reaches it. */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The SMS centre: a TCP port where each message is one UTF-8 line "to<TAB>from<TAB>text" ('\',
 * tab, CR and newline in a field written as \\, \t, \r, \n). "to" is "+number[:port]".
 * A connection that starts with the line "listen<TAB>port" (optionally "<TAB>+number", the
 * phone's own number) stays open and receives, as such lines, the messages to that port (and
 * number, if it gave one). A message that finds no listener waits for one for KEEP_MS.
 */
public final class SmsCenter implements Runnable {

    private static final long KEEP_MS = 10 * 60 * 1000L;

    private final ServerSocket socket;
    private final List listeners = new ArrayList();   // of Listener
    private final List waiting = new ArrayList();     // of Pending

    public SmsCenter(ServerSocket socket) {
        this.socket = socket;
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket s = socket.accept();
                new Thread("sms " + s.getRemoteSocketAddress()) {
                    public void run() {
                        serve(s);
                    }
                }.start();
            } catch (IOException e) {
                StandInServer.log("sms centre: " + e);
            }
        }
    }

    /** Sends a message, as the network would: to "+number[:port]". */
    public void send(String to, String from, String text) {
        deliver(escape(to) + "\t" + escape(from) + "\t" + escape(text), to);
    }

    private void serve(Socket s) {
        Listener listener = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (listener == null && f.length >= 2 && f[0].equals("listen")) {
                    listener = new Listener(s, Integer.parseInt(f[1].trim()), f.length > 2 ? digits(unescape(f[2])) : "");
                    StandInServer.log("sms centre: listening on port " + listener.port + " " + listener.number);
                    addListener(listener);
                } else if (f.length == 3) {
                    String to = unescape(f[0]);
                    StandInServer.log("sms centre: message to " + to + " from " + unescape(f[1]));
                    deliver(line, to);
                }
            }
        } catch (IOException e) {
            StandInServer.log("sms centre: " + e);
        } catch (NumberFormatException e) {
            StandInServer.log("sms centre: bad listen line: " + e);
        } finally {
            if (listener != null) {
                synchronized (this) {
                    listeners.remove(listener);
                }
            }
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private synchronized void addListener(Listener listener) throws IOException {
        listeners.add(listener);
        long now = System.currentTimeMillis();
        for (Iterator i = waiting.iterator(); i.hasNext();) {
            Pending p = (Pending) i.next();
            if (p.time + KEEP_MS < now) {
                i.remove();
            } else if (listener.takes(p.number, p.port) && listener.push(p.line)) {
                i.remove();
            }
        }
    }

    /** Pushes the line to the listeners of its address, or keeps it for one. */
    private synchronized void deliver(String line, String to) {
        String address = to.startsWith("sms://") ? to.substring(6) : to;
        int colon = address.indexOf(':');
        int port = 0;
        if (colon != -1) {
            try {
                port = Integer.parseInt(address.substring(colon + 1));
            } catch (NumberFormatException e) {
                StandInServer.log("sms centre: bad port in " + to);
                return;
            }
            address = address.substring(0, colon);
        }
        String number = digits(address);
        boolean delivered = false;
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            Listener l = (Listener) i.next();
            if (l.takes(number, port)) {
                if (l.push(line)) {
                    delivered = true;
                } else {
                    i.remove();
                }
            }
        }
        if (!delivered) {
            waiting.add(new Pending(line, number, port));
        }
    }

    /** The digits of a number, as the centre and the registration compare numbers. */
    static String digits(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    static String escape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\t': b.append("\\t"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String unescape(String s) {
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

    private static final class Listener {
        final Socket socket;
        final int port;
        final String number;
        private final Writer out;

        Listener(Socket socket, int port, String number) throws IOException {
            this.socket = socket;
            this.port = port;
            this.number = number;
            this.out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        }

        boolean takes(String to, int toPort) {
            return port == toPort && (number.length() == 0 || number.equals(to));
        }

        /** @return false when the listener is gone */
        boolean push(String line) {
            try {
                out.write(line + "\n");
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private static final class Pending {
        final String line;
        final String number;
        final int port;
        final long time = System.currentTimeMillis();

        Pending(String line, String number, int port) {
            this.line = line;
            this.number = number;
            this.port = port;
        }
    }
}
