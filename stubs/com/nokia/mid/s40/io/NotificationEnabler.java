/* Part of the stand-in for Nokia's com.nokia.mid.s40.io (no registry serves it): the phone's Nokia Notifications enabler ("nokia.ombserver"), answering as the phone's would. Not a Nokia API. */
package com.nokia.mid.s40.io;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Vector;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

/**
 * The notifications enabler of the phone, in Conv-BEB "event" messages: after the
 * "ProtocolVersion" agreement each request (name, trans_id, its fields) gets an answer
 * of the same name and trans_id with status 0. It keeps the settings a client sets
 * (wake-up, receive-at-latest, audio alert), and once an application registers it
 * tells its client that the session is online (event ConnStatus 2). The application's
 * notification id (GetNid) is the phone's: the system property nna.nid, or else made
 * from the phone's number (sms.number) or its home folder.
 * <p>
 * With an application registered, the enabler keeps a connection to the notifications
 * server (system property nna.server, HOST:PORT; by default lanvedor.host and port 5229:
 * the server stand-in's PushService), names its id there ("nid ID") and, for each push
 * ("push TAB title TAB payload"), shows the notification (on standard output, as the
 * phone's notification area) and hands it to the registered clients (event PointToPoint).
 */
final class NotificationEnabler implements LocalServices.Handler {

    private static final String CODEC = "Conv-BEB";
    private static final String CLIENT_VERSION = "2.3.12";

    private boolean wakeUp;
    private long receiveAtLatest;
    private boolean audioAlert = true;
    private final Vector registered = new Vector();
    private Thread pushReader;

    static void register() {
        LocalServices.register("nokia.ombserver", new NotificationEnabler());
    }

    public void received(LocalServiceConnection client, byte[] message) {
        try {
            DataDecoder in = new DataDecoder(CODEC, message, 0, message.length);
            in.getStart(14);
            String name = in.getString(13);
            if (name.equalsIgnoreCase("Common")) {
                in.getStart(14);
                in.getString(13);
                String versions = in.getString(10);
                DataEncoder out = new DataEncoder(CODEC);
                out.putStart(14, "event");
                out.put(13, "name", "Common");
                out.putStart(14, "message");
                out.put(13, "name", "ProtocolVersion");
                out.put(10, "version", versions.indexOf("2.3") >= 0 ? "2.3" : "");
                out.putEnd(14, "message");
                out.putEnd(14, "event");
                client.deliver(out.getData());
                return;
            }
            long id = in.getInteger(7);
            DataEncoder out = new DataEncoder(CODEC);
            out.putStart(14, "event");
            out.put(13, "name", name);
            out.put(7, "trans_id", id);
            out.put(6, "status", 0L);
            boolean online = false;
            synchronized (this) {
                if (name.equals("SetWakeUp")) {
                    wakeUp = in.getBoolean();
                } else if (name.equals("GetWakeUp")) {
                    out.put(0, "wakeup", wakeUp);
                } else if (name.equals("SetReceiveAtLatest")) {
                    receiveAtLatest = in.getInteger(7);
                } else if (name.equals("GetReceiveAtLatest")) {
                    out.put(7, "receive_at_latest", receiveAtLatest);
                } else if (name.equals("SetAudioAlert")) {
                    audioAlert = in.getBoolean();
                } else if (name.equals("GetAudioAlert")) {
                    out.put(0, "audio_alert", audioAlert);
                } else if (name.equals("GetClientVersion")) {
                    out.put(10, "client_version", CLIENT_VERSION);
                } else if (name.equals("GetNid")) {
                    out.put(10, "request_id", String.valueOf(id));
                    out.put(4, "nid_req_status", 1L);
                    out.put(10, "nid", nid());
                } else if (name.equals("Register") || name.equals("RegisterWebApp")) {
                    online = true;
                    registered.addElement(client);
                    connectToServer();
                } else if (name.equals("Unregister")) {
                    registered.removeElement(client);
                }
            }
            out.putEnd(14, "event");
            client.deliver(out.getData());
            if (online) {
                DataEncoder status = new DataEncoder(CODEC);
                status.putStart(14, "event");
                status.put(13, "name", "ConnStatus");
                status.put(4, "conn_status", 2L);
                status.put(4, "reason", 0L);
                status.putEnd(14, "event");
                client.deliver(status.getData());
            }
        } catch (IOException e) {
            client.close();
        }
    }

    private void connectToServer() {
        if (pushReader != null) {
            return;
        }
        String server = System.getProperty("nna.server");
        if (server == null || server.length() == 0) {
            server = System.getProperty("lanvedor.host", "127.0.0.1") + ":5229";
        }
        final String host = server.substring(0, server.lastIndexOf(':'));
        final int port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
        pushReader = new Thread("notifications enabler") {
            public void run() {
                while (true) {
                    try {
                        Socket s = new Socket(host, port);
                        s.getOutputStream().write(("nid " + nid() + "\n").getBytes("UTF-8"));
                        s.getOutputStream().flush();
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                        String line;
                        while ((line = in.readLine()) != null) {
                            String[] f = line.split("\t");
                            if (f.length == 3 && f[0].equals("push")) {
                                notification(f[1], f[2]);
                            }
                        }
                        s.close();
                    } catch (IOException e) {
                        // the server is away: tried again
                    }
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        pushReader.setDaemon(true);
        pushReader.start();
    }

    /** A push came: the phone shows it, and the registered clients get it. */
    private void notification(String title, String payload) throws IOException {
        System.out.println("Notification: " + title);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        element(out, 14, "event", new byte[0]);
        element(out, 13, "name", cString("PointToPoint"));
        element(out, 10, "from", cString("notifications@push.example"));
        element(out, 10, "title", cString(title));
        element(out, 10, "sender_info", cString(""));
        long now = System.currentTimeMillis();
        byte[] time = new byte[9];
        time[0] = 1; // an array of bytes
        for (int i = 0; i < 8; i++) {
            time[1 + i] = (byte) (now >> (56 - 8 * i));
        }
        element(out, 16, "timestamp", time);
        element(out, 14, "payload", new byte[0]);
        element(out, 10, "data", cString(payload));
        element(out, 10, "encoding", cString("base64"));
        element(out, 10, "type", cString("application/json"));
        out.write(new byte[4]);
        element(out, 10, "notification_item_id", cString(""));
        out.write(new byte[4]);
        byte[] event = out.toByteArray();
        Vector clients;
        synchronized (this) {
            clients = (Vector) registered.clone();
        }
        for (int i = 0; i < clients.size(); i++) {
            LocalServiceConnection c = (LocalServiceConnection) clients.elementAt(i);
            if (c.isClosed()) {
                synchronized (this) {
                    registered.removeElement(c);
                }
            } else {
                c.deliver(event);
            }
        }
    }

    private static byte[] cString(String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        byte[] z = new byte[b.length + 1];
        System.arraycopy(b, 0, z, 0, b.length);
        return z;
    }

    /** One Conv-BEB element: length, type, name and 0, value (see DataEncoder). */
    private static void element(ByteArrayOutputStream out, int type, String name, byte[] value) throws IOException {
        byte[] n = name.getBytes("US-ASCII");
        int length = 1 + n.length + 1 + value.length;
        out.write(length >> 24);
        out.write(length >> 16);
        out.write(length >> 8);
        out.write(length);
        out.write(type);
        out.write(n);
        out.write(0);
        out.write(value);
    }

    static String nid() {
        String nid = System.getProperty("nna.nid");
        if (nid != null && nid.length() > 0) {
            return nid;
        }
        String number = System.getProperty("sms.number");
        String seed = number != null && number.length() > 0 ? number : System.getProperty("user.home");
        return "nna" + Long.toHexString(seed.hashCode() & 0xffffffffL);
    }
}
