/* Stand-in for the media servers: the upload iqs (xmlns="w:m") of the chat session, the upload by HTTP and the download of media files by their URL. */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import unnamed.StanzaAttribute;
import unnamed.StanzaNode;

/**
 * Media files, as the client's upload (EncryptedUploadRequest, FileTransferTask, FileMediaSource,
 * Uploader) and download (MediaDownloadTask2) code uses them:
 * <ul>
 * <li>iq set &lt;encr_media type= hash=&gt; (requestEncryptedMediaUpload) is answered with
 * &lt;encr_media url=&gt;, and &lt;media hash= type= size=&gt; (requestMediaUpload) with
 * &lt;media url=&gt;: a one-time upload URL, HOST/u/TOKEN; &lt;ack url=&gt; (sendMediaAck) gets an
 * empty result;</li>
 * <li>POST /u/TOKEN (a multipart/form-data body, its file part named "file", ended by the
 * closing boundary: the client sends no length) stores the file under media/ID with its type and
 * answers JSON: url (HOST/d/ID), mimetype, size and filehash (base64 SHA-256 of the bytes); an
 * unknown or used token gets 404;</li>
 * <li>GET /d/ID sends the file with its Content-Type and Content-Length, from the offset a
 * "Range: bytes=N-" asks for (206), and X-WA-Metadata: filehash= (and filetype=enc for an
 * encrypted upload, so that the client names the file .enc until it is decrypted); POST /d/ID?ack=1 (the receiver's ack) is answered 200;
 * a file that is not there gets 404.</li>
 * </ul>
 * Kept under DATA/media: ID (the bytes) and ID.properties (type, mimetype, from, encrypted, name,
 * filehash).
 */
final class MediaService {

    /**
     * The media host in the URLs handed out: the client takes media only from a whatsapp.net host over
     * HTTPS (IncomingMessageCallback.isWhatsAppUrl) and sends every host to -Dlanvedor.host
     * (MediaDownloadManager.rewriteHost), where this server answers on its HTTPS port.
     */
    static final String HOST = "https://mmg.whatsapp.net";

    private final File folder;
    /** Upload token -> {login, media type}. */
    private final Map uploads = new HashMap();
    private final java.security.SecureRandom random = new java.security.SecureRandom();

    MediaService(File data) throws IOException {
        folder = new File(data, "media");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot make the media folder " + folder);
        }
    }

    /** @return the answer to a media iq of the login, or null when it is none */
    StanzaNode answer(String login, StanzaNode iq) {
        String id = iq.getAttr("id", "");
        StanzaNode child = iq.getChild(0);
        if (StanzaNode.isTag(child, "encr_media") || StanzaNode.isTag(child, "media")) {
            String token = hex(16);
            synchronized (uploads) {
                uploads.put(token, new String[] { login, child.getAttr("type", ""), child.tag });
            }
            String url = HOST + "/u/" + token;
            StandInServer.log("media: " + login + " may upload a " + child.getAttr("type", "?") + " at " + url);
            return ChatSession.result(id, new StanzaNode(child.tag, new StanzaAttribute[] {
                    new StanzaAttribute("url", url) }));
        }
        if (StanzaNode.isTag(child, "ack")) {
            StandInServer.log("media: " + login + " received " + child.getAttr("url", "?"));
            return ChatSession.result(id, null);
        }
        return null;
    }

    /** True if the path is one of the media server's. */
    static boolean serves(String path) {
        return path.startsWith("/u/") || path.startsWith("/d/");
    }

    /**
     * Answers one media request.
     *
     * @param headers the request's headers, their names in lower case
     */
    void http(String method, String path, String query, Map headers, InputStream in, long length,
            OutputStream out) throws IOException {
        if (method.equals("POST") && path.startsWith("/u/")) {
            String[] upload;
            synchronized (uploads) {
                upload = (String[]) uploads.remove(path.substring(3));
            }
            if (upload == null) {
                StandInServer.log("media: no upload " + path);
                respond(out, "404 Not Found", "application/json", "{\"error\":\"no such upload\"}");
                return;
            }
            String type = (String) headers.get("content-type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (b < 0) {
                respond(out, "400 Bad Request", "application/json", "{\"error\":\"not multipart\"}");
                return;
            }
            String id = hex(12);
            Properties info = new Properties();
            info.setProperty("type", upload[1]);
            info.setProperty("from", upload[0]);
            info.setProperty("encrypted", String.valueOf(upload[2].equals("encr_media")));
            long size = readMultipart(in, type.substring(b + 9).trim(), new File(folder, id), info);
            if (size < 0) {
                respond(out, "400 Bad Request", "application/json", "{\"error\":\"no file\"}");
                return;
            }
            OutputStream o = new FileOutputStream(new File(folder, id + ".properties"));
            try {
                info.store(o, "media file");
            } finally {
                o.close();
            }
            String url = HOST + "/d/" + id;
            StandInServer.log("media: " + upload[0] + " uploaded " + size + " bytes of " + info.getProperty("mimetype")
                    + " to " + url);
            respond(out, "200 OK", "application/json", "{\"url\":\"" + url + "\",\"mimetype\":\""
                    + info.getProperty("mimetype") + "\",\"size\":" + size + ",\"filehash\":\""
                    + info.getProperty("filehash") + "\"}");
            return;
        }
        skip(in, length);
        String id = path.substring(3);
        File file = new File(folder, id);
        Properties info = new Properties();
        if (id.indexOf('/') >= 0 || id.indexOf('.') >= 0 || !file.isFile()) {
            StandInServer.log("media: no file " + path);
            respond(out, "404 Not Found", "text/plain", "no such media file\n");
            return;
        }
        InputStream p = new FileInputStream(new File(folder, id + ".properties"));
        try {
            info.load(p);
        } finally {
            p.close();
        }
        if (method.equals("POST") && query != null && query.indexOf("ack=1") >= 0) {
            StandInServer.log("media: ack of " + id);
            respond(out, "200 OK", "text/plain", "");
            return;
        }
        if (!method.equals("GET")) {
            respond(out, "405 Method Not Allowed", "text/plain", "");
            return;
        }
        long from = 0;
        String range = (String) headers.get("range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Math.min(Long.parseLong(range.substring(6, range.length() - 1)), file.length());
        }
        String head = "HTTP/1.1 " + (range != null ? "206 Partial Content" : "200 OK") + "\r\nContent-Type: "
                + info.getProperty("mimetype", "application/octet-stream") + "\r\nContent-Length: "
                + (file.length() - from) + "\r\nX-WA-Metadata: filehash="
                + URLEncoder.encode(info.getProperty("filehash", ""), "UTF-8")
                + (info.getProperty("encrypted", "").equals("true") ? "&filetype=enc" : "")
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        InputStream f = new FileInputStream(file);
        try {
            skip(f, from);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = f.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            f.close();
        }
        out.flush();
        StandInServer.log("media: sent " + id + " from byte " + from);
    }

    /**
     * Stores the file part of a multipart body (up to its closing boundary) and puts its type,
     * name and hash into info.
     *
     * @return its size, -1 when the body holds no file
     */
    private static long readMultipart(InputStream in, String boundary, File target, Properties info)
            throws IOException {
        byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
        String line = line(in);
        if (line == null || !line.equals("--" + boundary)) {
            return -1;
        }
        long size = -1;
        while (true) {
            String disposition = "";
            String contentType = null;
            while ((line = line(in)) != null && line.length() > 0) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    disposition = line;
                } else if (lower.startsWith("content-type:")) {
                    contentType = line.substring(13).trim();
                }
            }
            if (line == null) {
                return size;
            }
            boolean isFile = disposition.indexOf("filename=") >= 0;
            OutputStream o = isFile ? new FileOutputStream(target) : new ByteArrayOutputStream();
            long n;
            MessageDigest sha;
            try {
                sha = MessageDigest.getInstance("SHA-256");
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
            try {
                n = copyUntil(in, delimiter, o, sha);
            } finally {
                o.close();
            }
            if (isFile) {
                size = n;
                info.setProperty("mimetype", contentType == null ? "application/octet-stream" : contentType);
                info.setProperty("filehash", Base64.getEncoder().encodeToString(sha.digest()));
                int name = disposition.indexOf("filename=\"");
                if (name >= 0) {
                    info.setProperty("name", disposition.substring(name + 10, disposition.indexOf('"', name + 10)));
                }
            }
            // after the delimiter: "--" ends the body, CRLF starts the next part
            int c1 = in.read();
            int c2 = in.read();
            if (c1 != '\r' || c2 != '\n') {
                return size;
            }
        }
    }

    /** Copies the stream to out up to the delimiter, which is read and not copied; returns the bytes copied. */
    private static long copyUntil(InputStream in, byte[] delimiter, OutputStream out, MessageDigest sha)
            throws IOException {
        byte[] window = new byte[delimiter.length];
        int filled = 0;
        long copied = 0;
        int c;
        while ((c = in.read()) >= 0) {
            if (filled == window.length) {
                out.write(window[0]);
                sha.update(window[0]);
                copied++;
                System.arraycopy(window, 1, window, 0, window.length - 1);
                filled--;
            }
            window[filled++] = (byte) c;
            if (filled == window.length && java.util.Arrays.equals(window, delimiter)) {
                return copied;
            }
        }
        throw new IOException("multipart body ended early");
    }

    private static String line(InputStream in) throws IOException {
        StringBuffer b = new StringBuffer();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return c < 0 && b.length() == 0 ? null : b.toString();
    }

    private static void skip(InputStream in, long n) throws IOException {
        for (long i = 0; i < n && in.read() >= 0; i++) {
            // bytes no request here uses
        }
    }

    private static void respond(OutputStream out, String status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(bytes);
        out.flush();
    }

    private synchronized String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            s.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1));
        }
        return s.toString();
    }
}
