/* Stand-in for the client's web servers other than registration: version file, language packs, help articles (FAQ), support and crash-log uploads. */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Answers the client's plain web requests (HTTP or HTTPS, any host name):
 * <ul>
 * <li>GET of a file (the app's version file /s40/WhatsApp.version, the language and image packs'
 * latest versions /s40/langs/latest_ver and /s40/images/latest_ver): from DATA/www/PATH, else
 * from stubs/server/www/PATH.</li>
 * <li>GET /s40/langs.php?v=VERSION[&s=OFFSET][&t=i|a] (no t=: the language pack; t=i images and
 * t=a sounds: a pack of that version with no entries, the client's own being all there are, filled
 * up to the 24 bytes its reader takes as the header): the walangs file of that version, made of the
 * English texts the client carries (values/*.res) with the translations of stubs/server/langs/LANG.txt (lines
 * "res TAB id TAB text") put in, one "LANG-res" entry for each; X-WA-Metadata tells its
 * length and SHA-256.</li>
 * <li>GET /faq/client_search.php?lg=..&query=..: the help articles of stubs/server/faq/LANG/
 * (else en/; NAME.txt: the title, then the text) holding words of five letters or more of the query, best first, as
 * the JSON array [{"title":..,"url":..}]; GET /faq/LANG/general/NAME answers the article.</li>
 * <li>POST /s40/support/uploads.php (multipart: email, body, subject, token and the logs): kept
 * in DATA/support/TIME/ when the token is the SHA-256 of the app's salt, e-mail and body.</li>
 * <li>POST /upload?from=LOGIN (the crash log, multipart): kept in DATA/crashlogs/TIME/.</li>
 * </ul>
 */
final class SupportService {

    /** An answer: status line, content type, body and any extra header lines. */
    static final class Answer {
        final String status;
        final String type;
        final byte[] body;
        final String headers;

        Answer(String status, String type, byte[] body, String headers) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.headers = headers;
        }
    }

    private static final String[] RES_NAMES = { "strings", "common", "reg", "about" };

    private final File data;
    private final File files;

    SupportService(File data, File files) {
        this.data = data;
        this.files = files;
    }

    /** The answer to the request, or null when no service here has the path. */
    Answer answer(String method, String path, String query, String contentType, byte[] body) throws IOException {
        if (method.equals("POST") && path.equals("/s40/support/uploads.php")) {
            return supportUpload(contentType, body);
        }
        if (method.equals("POST") && path.equals("/upload")) {
            return crashUpload(query, contentType, body);
        }
        if (!method.equals("GET")) {
            return null;
        }
        if (path.equals("/s40/langs.php")) {
            return pack(query);
        }
        if (path.equals("/faq/client_search.php")) {
            return search(param(query, "lg"), param(query, "query"));
        }
        if (path.startsWith("/faq/") && path.indexOf("/general/") > 0) {
            return article(path);
        }
        File f = staticFile(path);
        if (f == null) {
            return null;
        }
        return new Answer("200 OK", "text/plain", read(f), "");
    }

    // ------------------------------------------------------------------ files

    private File staticFile(String path) {
        if (path.indexOf("..") >= 0) {
            return null;
        }
        File f = new File(new File(data, "www"), path);
        if (f.isFile()) {
            return f;
        }
        f = new File(new File(files, "www"), path);
        return f.isFile() ? f : null;
    }

    // ------------------------------------------------------------------ language packs

    private Answer pack(String query) throws IOException {
        String version = param(query, "v");
        if (version == null) {
            return null;
        }
        String t = param(query, "t");
        byte[] pack = buildPack(version, t == null);
        int start = 0;
        String s = param(query, "s");
        if (s != null) {
            start = Math.min(pack.length, Integer.parseInt(s));
        }
        byte[] rest = Arrays.copyOfRange(pack, start, pack.length);
        String hash = Base64.getEncoder().encodeToString(sha256(pack));
        StandInServer.log("web: " + (t == null ? "language" : "t=" + t) + " pack " + version + ", " + pack.length + " bytes from " + start);
        return new Answer(start > 0 ? "206 Partial Content" : "200 OK", "application/octet-stream", rest,
                "X-WA-Metadata: filehash=" + hash + "&len=" + rest.length + "\r\n");
    }

    /** The walangs file for the app version: version, index of "LANG-res" entries (texts only), the entries. */
    byte[] buildPack(String version, boolean texts) throws IOException {
        List names = new ArrayList();
        List entries = new ArrayList();
        File[] langs = texts ? new File(files, "langs").listFiles() : null;
        if (langs != null) {
            Arrays.sort(langs);
            for (int i = 0; i < langs.length; i++) {
                String file = langs[i].getName();
                if (!file.endsWith(".txt")) {
                    continue;
                }
                String lang = file.substring(0, file.length() - 4);
                String[] lines = new String(read(langs[i]), "UTF-8").split("\n");
                for (int r = 0; r < RES_NAMES.length; r++) {
                    names.add(lang + "-" + RES_NAMES[r]);
                    entries.add(translate(RES_NAMES[r], lines));
                }
            }
        }
        int indexLen = names.size() * 24;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        // the first field is the version of the content, which the downloader checks; past 2.12.61 a
        // second field holds it again for the reader (ResourceCache), older packs have one field
        padded(o, version, 10);
        if (unnamed.AppUtils.compareVersions(version, "2.12.61") > 0) {
            padded(o, version, 10);
        }
        o.writeInt(indexLen);
        int pos = out.size() + indexLen;
        for (int i = 0; i < names.size(); i++) {
            byte[] entry = (byte[]) entries.get(i);
            padded(o, (String) names.get(i), 16);
            o.writeInt(pos);
            o.writeInt(entry.length);
            pos += entry.length;
        }
        for (int i = 0; i < entries.size(); i++) {
            o.write((byte[]) entries.get(i));
        }
        // the reader takes the first 24 bytes as the header, whatever the version (ResourceCache.load)
        while (out.size() < 24) {
            o.write(0);
        }
        return out.toByteArray();
    }

    /** The English resource file res with the texts of the lines "res TAB id TAB text" put in. */
    private static byte[] translate(String res, String[] lines) throws IOException {
        InputStream in = SupportService.class.getResourceAsStream("/values/" + res + ".res");
        if (in == null) {
            throw new IOException("no values/" + res + ".res on the class path");
        }
        byte[] en;
        try {
            en = in.readAllBytes();
        } finally {
            in.close();
        }
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(en);
        b.position(4);
        int tableLen = b.getInt();
        b.getInt();
        int count = tableLen / 8 - 1;
        int dataStart = 12 + tableLen;
        int[] ids = new int[count];
        int[] kinds = new int[count];
        byte[][] contents = new byte[count][];
        int[] offsets = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            int id = b.getInt();
            int word = b.getInt();
            offsets[i] = word & 0xffffff;
            if (i < count) {
                ids[i] = id;
                kinds[i] = word >> 24;
            }
        }
        for (int i = 0; i < count; i++) {
            contents[i] = Arrays.copyOfRange(en, dataStart + offsets[i], dataStart + offsets[i + 1]);
        }
        for (int l = 0; l < lines.length; l++) {
            String[] f = lines[l].split("\t", 3);
            if (f.length < 3 || !f[0].equals(res)) {
                continue;
            }
            int id = Integer.parseInt(f[1].trim());
            for (int i = 0; i < count; i++) {
                if (ids[i] == id && kinds[i] == 1) {
                    contents[i] = f[2].replace("\\n", "\n").trim().getBytes("UTF-8");
                }
            }
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        for (int i = 0; i < count; i++) {
            t.writeInt(ids[i]);
            t.writeInt((kinds[i] << 24) | body.size());
            body.write(contents[i]);
        }
        t.writeInt(-1);
        t.writeInt(body.size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(en, 0, 4);
        o.writeInt(table.size());
        o.writeInt(1);
        o.write(table.toByteArray());
        o.write(body.toByteArray());
        return out.toByteArray();
    }

    private static void padded(DataOutputStream o, String s, int width) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        o.write(b, 0, Math.min(b.length, width));
        for (int i = b.length; i < width; i++) {
            o.write(' ');
        }
    }

    // ------------------------------------------------------------------ help articles

    private File faqFolder(String lang) {
        File f = new File(new File(files, "faq"), lang == null ? "en" : lang);
        return f.isDirectory() ? f : new File(new File(files, "faq"), "en");
    }

    private Answer search(String lang, String query) throws IOException {
        File folder = faqFolder(lang);
        String[] words = (query == null ? "" : query.toLowerCase()).split("[^\\p{L}\\p{N}]+");
        File[] articles = folder.listFiles();
        List found = new ArrayList();
        List scores = new ArrayList();
        if (articles != null) {
            Arrays.sort(articles);
            for (int i = 0; i < articles.length; i++) {
                String text = new String(read(articles[i]), "UTF-8").toLowerCase();
                int score = 0;
                for (int w = 0; w < words.length; w++) {
                    if (words[w].length() >= 5 && text.indexOf(words[w]) >= 0) {
                        score++;
                    }
                }
                if (score == 0) {
                    continue;
                }
                int at = 0;
                while (at < scores.size() && ((Integer) scores.get(at)).intValue() >= score) {
                    at++;
                }
                found.add(at, articles[i]);
                scores.add(at, new Integer(score));
            }
        }
        StringBuffer json = new StringBuffer("[");
        for (int i = 0; i < found.size(); i++) {
            File f = (File) found.get(i);
            String name = f.getName().substring(0, f.getName().lastIndexOf('.'));
            String title = new String(read(f), "UTF-8").split("\n", 2)[0].trim();
            if (i > 0) {
                json.append(',');
            }
            json.append("{\"title\":\"").append(jsonText(title)).append("\",\"url\":\"https://www.messenger.example/faq/")
                    .append(folder.getName()).append("/general/").append(name).append("\"}");
        }
        json.append(']');
        StandInServer.log("web: help search \"" + query + "\" (" + folder.getName() + "): " + found.size() + " articles");
        return new Answer("200 OK", "application/json", json.toString().getBytes("UTF-8"), "");
    }

    private Answer article(String path) throws IOException {
        String[] parts = path.split("/");
        String name = parts[parts.length - 1];
        File f = new File(faqFolder(parts[2]), name + ".txt");
        if (name.indexOf("..") >= 0 || !f.isFile()) {
            return null;
        }
        return new Answer("200 OK", "text/plain; charset=utf-8", read(f), "");
    }

    private static String jsonText(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ uploads

    private Answer supportUpload(String contentType, byte[] body) throws IOException {
        List parts = multipart(contentType, body);
        String email = field(parts, "email");
        String text = field(parts, "body");
        String token = field(parts, "token");
        if (email == null || text == null || token == null) {
            return new Answer("400 Bad Request", "text/plain", "missing fields\n".getBytes("UTF-8"), "");
        }
        MessageDigest d = digest();
        d.update(unnamed.AppConstants.tokenSalt);
        d.update(email.getBytes("UTF-8"));
        d.update(text.getBytes("UTF-8"));
        if (!Base64.getEncoder().encodeToString(d.digest()).equals(token)) {
            StandInServer.log("web: support request from " + email + " with a wrong token");
            return new Answer("403 Forbidden", "text/plain", "bad token\n".getBytes("UTF-8"), "");
        }
        File folder = keep("support", parts);
        StandInServer.log("web: support request from " + email + " kept in " + folder);
        return new Answer("200 OK", "text/plain", "ok\n".getBytes("UTF-8"), "");
    }

    private Answer crashUpload(String query, String contentType, byte[] body) throws IOException {
        List parts = multipart(contentType, body);
        if (parts.isEmpty()) {
            return new Answer("400 Bad Request", "text/plain", "no files\n".getBytes("UTF-8"), "");
        }
        File folder = keep("crashlogs", parts);
        FileOutputStream out = new FileOutputStream(new File(folder, "query.txt"));
        try {
            out.write(String.valueOf(query).getBytes("UTF-8"));
        } finally {
            out.close();
        }
        StandInServer.log("web: crash log from " + param(query, "from") + " kept in " + folder);
        return new Answer("200 OK", "text/plain", "ok\n".getBytes("UTF-8"), "");
    }

    /** Writes the parts into a new folder DATA/kind/TIME: fields into fields.txt, files by their names. */
    private synchronized File keep(String kind, List parts) throws IOException {
        File folder = new File(new File(data, kind), String.valueOf(System.currentTimeMillis()));
        while (folder.exists()) {
            folder = new File(folder.getPath() + "_");
        }
        if (!folder.mkdirs()) {
            throw new IOException("cannot make " + folder);
        }
        StringBuffer fields = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            String[] head = (String[]) ((Object[]) parts.get(i))[0];
            byte[] content = (byte[]) ((Object[]) parts.get(i))[1];
            if (head[1] == null) {
                fields.append(head[0]).append(": ").append(new String(content, "UTF-8")).append('\n');
            } else {
                String name = new File(head[1]).getName();
                File f = new File(folder, name);
                for (int n = 2; f.exists(); n++) {
                    f = new File(folder, n + "-" + name);
                }
                FileOutputStream out = new FileOutputStream(f);
                try {
                    out.write(content);
                } finally {
                    out.close();
                }
            }
        }
        FileOutputStream out = new FileOutputStream(new File(folder, "fields.txt"));
        try {
            out.write(fields.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return folder;
    }

    /** The parts of a multipart/form-data body: {String[] {name, filename or null}, byte[] content}. */
    private static List multipart(String contentType, byte[] body) throws IOException {
        List parts = new ArrayList();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9).trim()).getBytes("ISO-8859-1");
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 2 > body.length || body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            int next = indexOf(body, delimiter, start);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, "UTF-8");
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            parts.add(new Object[] { new String[] { headParam(head, "name"), headParam(head, "filename") }, content });
            at = next;
        }
        return parts;
    }

    private static String headParam(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    private static String field(List parts, String name) throws IOException {
        for (int i = 0; i < parts.size(); i++) {
            String[] head = (String[]) ((Object[]) parts.get(i))[0];
            if (name.equals(head[0]) && head[1] == null) {
                return new String((byte[]) ((Object[]) parts.get(i))[1], "UTF-8");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer: for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ helpers

    static String param(String query, String name) throws IOException {
        if (query == null) {
            return null;
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0 && pairs[i].substring(0, eq).equals(name)) {
                return URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static byte[] read(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] b) {
        return digest().digest(b);
    }
}
