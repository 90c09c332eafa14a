/* Part of the stand-in for Nokia's com.nokia.mid.s40.io (no registry serves it): the phone's Nokia Notifications enabler ("nokia.ombserver"), answering as the phone's would. Not a Nokia API. */
package com.nokia.mid.s40.io;

import java.io.IOException;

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
 */
final class NotificationEnabler implements LocalServices.Handler {

    private static final String CODEC = "Conv-BEB";
    private static final String CLIENT_VERSION = "2.3.12";

    private boolean wakeUp;
    private long receiveAtLatest;
    private boolean audioAlert = true;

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
