/* Part of the stand-in for Nokia's com.nokia.mid.s40.io (no registry serves it): the phone's own local message services (phone status, product info, internet access points, file picker), answering as a plain phone would. Not a Nokia API. */
package com.nokia.mid.s40.io;

import java.io.File;
import java.io.IOException;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

/**
 * The services of a plain phone, in Conv-BEB "event" messages: first the "Common"
 * "ProtocolVersion" agreement (the highest version the client names), then:
 * <ul>
 * <li>nokia.phone-status "Query" of network_status, sim_status and wifi_status: a home
 * network and a ready SIM of the operator named by the system property phone.operator
 * (default "Stand-in"), no wireless LAN;</li>
 * <li>nokia.product-info "ReadProductInfo": maker, model and software version from
 * microedition.platform, and the type designator (system property phone.rm, default RM-902);</li>
 * <li>nokia.connectivity-settings "ReadInternetAccessPoint": one packet data access point;</li>
 * <li>nokia.file-ui "FileSelect": the picker takes the newest file of the asked media type
 * in the starting folder (or in the asked memory) of the phone's file system (the folder
 * jms.root, by default MicroEmulator's ~/.microemulator/filesystem); with none it cancels.</li>
 * </ul>
 */
final class PhoneServices implements LocalServices.Handler {

    private static final String CODEC = "Conv-BEB";

    private final String service;

    PhoneServices(String service) {
        this.service = service;
    }

    static void registerAll() {
        String[] names = { "nokia.phone-status", "nokia.product-info", "nokia.connectivity-settings",
                "nokia.file-ui" };
        for (int i = 0; i < names.length; i++) {
            LocalServices.register(names[i], new PhoneServices(names[i]));
        }
    }

    public void received(LocalServiceConnection client, byte[] message) {
        try {
            DataDecoder in = new DataDecoder(CODEC, message, 0, message.length);
            in.getStart(14);
            String name = in.getString(13);
            byte[] answer;
            if (name.equalsIgnoreCase("Common")) {
                answer = protocolVersion(in);
            } else if (service.equals("nokia.phone-status") && name.equals("Query")) {
                answer = phoneStatus(in);
            } else if (service.equals("nokia.product-info") && name.equals("ReadProductInfo")) {
                answer = productInfo(in);
            } else if (service.equals("nokia.connectivity-settings") && name.equals("ReadInternetAccessPoint")) {
                answer = accessPoints(in);
            } else if (service.equals("nokia.file-ui") && name.equals("FileSelect")) {
                answer = fileSelect(in);
            } else {
                answer = error("unknown message " + name);
            }
            client.deliver(answer);
        } catch (IOException e) {
            try {
                client.deliver(error(e.getMessage()));
            } catch (IOException e2) {
                client.close();
            }
        }
    }

    private static DataEncoder event(String name) throws IOException {
        DataEncoder out = new DataEncoder(CODEC);
        out.putStart(14, "event");
        out.put(13, "name", name);
        return out;
    }

    private static byte[] end(DataEncoder out) throws IOException {
        out.putEnd(14, "event");
        return out.getData();
    }

    /** The highest of the client's versions: "1.[0-4]" gives 1.4. */
    private static byte[] protocolVersion(DataDecoder in) throws IOException {
        in.getStart(14);
        in.getString(13);
        String versions = in.getString(10);
        StringBuffer v = new StringBuffer();
        for (int i = 0; i < versions.length(); i++) {
            char c = versions.charAt(i);
            if (c == '[') {
                int close = versions.indexOf(']', i);
                v.append(versions.charAt(close - 1));
                i = close;
            } else if (c == ',' || c == ' ') {
                break;
            } else {
                v.append(c);
            }
        }
        DataEncoder out = event("Common");
        out.putStart(14, "message");
        out.put(13, "name", "ProtocolVersion");
        out.put(10, "version", v.toString());
        out.putEnd(14, "message");
        return end(out);
    }

    private static byte[] error(String text) throws IOException {
        DataEncoder out = event("Common");
        out.putStart(14, "message");
        out.put(13, "name", "Error");
        out.put(10, "text", String.valueOf(text));
        out.putEnd(14, "message");
        return end(out);
    }

    private static String operator() {
        return System.getProperty("phone.operator", "Stand-in");
    }

    private static byte[] phoneStatus(DataDecoder in) throws IOException {
        DataEncoder out = event("Query");
        out.put(10, "status", "OK");
        out.putStart(15, "subscriptions");
        in.getStart(15);
        while (in.listHasMoreItems()) {
            String which = in.getName();
            in.getString(10);
            out.putStart(14, which);
            if (which.equals("network_status")) {
                out.put(10, "status", "Home");
                out.put(10, "operator", operator());
            } else if (which.equals("sim_status")) {
                out.put(10, "status", "Ready");
                out.put(10, "operator", operator());
            } else if (which.equals("wifi_status")) {
                out.put(0, "status", false);
            }
            out.putEnd(14, which);
        }
        out.putEnd(15, "subscriptions");
        return end(out);
    }

    private static byte[] productInfo(DataDecoder in) throws IOException {
        long id = in.getInteger(5);
        String[] platform = System.getProperty("microedition.platform", "Nokia501/14.0.4").split("/");
        String model = platform[0];
        if (model.startsWith("Nokia")) {
            model = "Nokia " + model.substring(5);
        }
        DataEncoder out = event("ReadProductInfo");
        out.put(5, "trans_id", id);
        out.put(10, "status", "OK");
        out.put(10, "manufacturer", "Nokia");
        out.put(10, "model", model);
        out.put(10, "sw_version", platform.length > 1 ? platform[1] : "");
        out.put(10, "type_designator", System.getProperty("phone.rm", "RM-902"));
        out.put(10, "hw_version", "1.0");
        return end(out);
    }

    private static byte[] accessPoints(DataDecoder in) throws IOException {
        long id = in.getInteger(5);
        DataEncoder out = event("ReadInternetAccessPoint");
        out.put(5, "trans_id", id);
        out.put(10, "status", "OK");
        out.putStart(16, "access_points");
        out.putStart(14, "access_point");
        out.put(10, "id", "1");
        out.put(10, "type", "PacketData");
        out.put(10, "group", "Internet");
        out.put(10, "name", operator() + " internet");
        out.put(10, "apn", "internet");
        out.put(10, "user_name", "");
        out.put(0, "password_prompt", false);
        out.put(10, "password", "");
        out.put(10, "authentication", "Normal");
        out.put(10, "home_page", "");
        out.put(10, "dns_address", "");
        out.putStart(16, "proxies");
        out.putEnd(16, "proxies");
        out.putStart(16, "bearers");
        out.putEnd(16, "bearers");
        out.putEnd(14, "access_point");
        out.putEnd(16, "access_points");
        return end(out);
    }

    private static byte[] fileSelect(DataDecoder in) throws IOException {
        long id = in.getInteger(5);
        String memory = in.getString(10);
        String mediaType = in.getString(10);
        in.getBoolean();
        String start = in.getString(10);
        String root = System.getProperty("jms.root");
        if (root == null || root.length() == 0) {
            root = System.getProperty("user.home") + "/.microemulator/filesystem";
        }
        File[] places;
        if (start.length() > 0) {
            places = new File[] { new File(root, start) };
        } else if (memory.equals("Internal")) {
            places = new File[] { new File(root, "c") };
        } else if (memory.equals("MemoryCard")) {
            places = new File[] { new File(root, "e") };
        } else {
            places = new File[] { new File(root, "c"), new File(root, "e") };
        }
        File newest = null;
        for (int i = 0; i < places.length; i++) {
            newest = newest(places[i], mediaType, newest, 0);
        }
        if (newest == null) {
            return end(event("Cancel"));
        }
        String path = newest.getAbsolutePath().substring(new File(root).getAbsolutePath().length())
                .replace(File.separatorChar, '/');
        DataEncoder out = event("FileSelect");
        out.put(5, "trans_id", id);
        out.put(10, "status", "OK");
        out.putStart(16, "files");
        out.putStart(14, "file");
        out.put(10, "filename", "file://" + path);
        out.put(11, "media_type", mimeType(newest.getName()));
        out.put(11, "display_name", newest.getName());
        out.put(0, "drm", false);
        out.put(7, "date_modified", newest.lastModified() / 1000L);
        out.putEnd(14, "file");
        out.putEnd(16, "files");
        return end(out);
    }

    private static File newest(File folder, String mediaType, File best, int depth) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
                if (depth < 4 && !f.getName().equals("private")) {
                    best = newest(f, mediaType, best, depth + 1);
                }
            } else if (isOfType(mimeType(f.getName()), mediaType)) {
                if (best == null || f.lastModified() > best.lastModified()) {
                    best = f;
                }
            }
        }
        return best;
    }

    private static String mimeType(String name) {
        String n = name.toLowerCase();
        String[][] types = { { ".jpg", "image/jpeg" }, { ".jpeg", "image/jpeg" }, { ".png", "image/png" },
                { ".gif", "image/gif" }, { ".mp3", "audio/mpeg" }, { ".aac", "audio/aac" }, { ".m4a", "audio/mp4" },
                { ".amr", "audio/amr" }, { ".wav", "audio/wav" }, { ".ogg", "audio/ogg" }, { ".opus", "audio/ogg" },
                { ".mp4", "video/mp4" }, { ".3gp", "video/3gpp" } };
        for (int i = 0; i < types.length; i++) {
            if (n.endsWith(types[i][0])) {
                return types[i][1];
            }
        }
        return "application/octet-stream";
    }

    /** Whether a file of the MIME type is one of the picker's media type: Picture, Music, Sound, Video or All. */
    private static boolean isOfType(String mime, String mediaType) {
        if (mediaType.equals("Picture")) {
            return mime.startsWith("image/");
        }
        if (mediaType.equals("Music") || mediaType.equals("Sound")) {
            return mime.startsWith("audio/");
        }
        if (mediaType.equals("Video")) {
            return mime.startsWith("video/");
        }
        return true;
    }
}
