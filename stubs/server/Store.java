/* Stand-in for the chat service's servers: the state they keep, in files under the data folder. */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import unnamed.StanzaAttribute;
import unnamed.StanzaNode;

/**
 * The server's state, one properties file a record, so that it survives a restart:
 * <ul>
 * <li>accounts/LOGIN.properties: an account (LOGIN is the country code and the number, digits
 * only): cc, in, id (the identity of the device that registered it, base64), pw (the password,
 * base64), created (ms), expiration (s), token (the token for the next login, base64; may be
 * missing), name (the push name of its last presence), last (s, when it was last seen);</li>
 * <li>keys/LOGIN.properties: its end-to-end keys as the client uploaded them (KeyService);</li>
 * <li>offline/LOGIN/NNNNNNNNNNNN.stanza: the stanzas for the login (messages, receipts) that it has
 * not yet answered, in the order they came;</li>
 * <li>codes/LOGIN.properties: a registration code on its way: code, id, method, sent (ms),
 * guesses, next (ms, the earliest time of the next guess);</li>
 * <li>groups/ID.properties: a group (ID is CREATOR-CREATION, its jid ID@g.us): creator, creation
 * (s), subject, s_t (s), s_o (the login that set the subject), participants and admins (logins,
 * space-separated, participants in the order they joined), picture (the id of its picture);</li>
 * <li>profiles/LOGIN.properties: what the account set about itself (ProfileService): status,
 * status_t (s), picture (the id of its picture), privacy.last, privacy.profile, privacy.status,
 * privacy.readreceipts (all, contacts or none), blocked (the logins it blocks) and contacts (the
 * logins of the numbers it synced), logins space-separated;</li>
 * <li>pictures/LOGIN.image and LOGIN.preview: its profile picture and the picture's preview (ID.image and ID.preview:
 * a group's).</li>
 * </ul>
 * Every method is synchronized on the store: the services run in many threads.
 */
public final class Store {

    private final File accounts;
    private final File codes;
    private final File keys;
    private final File offline;
    private final File groups;
    private final File profiles;
    private final File pictures;
    private final SecureRandom random = new SecureRandom();

    public Store(File dataFolder) throws IOException {
        accounts = new File(dataFolder, "accounts");
        codes = new File(dataFolder, "codes");
        keys = new File(dataFolder, "keys");
        offline = new File(dataFolder, "offline");
        groups = new File(dataFolder, "groups");
        profiles = new File(dataFolder, "profiles");
        pictures = new File(dataFolder, "pictures");
        if (!accounts.isDirectory() && !accounts.mkdirs() || !codes.isDirectory() && !codes.mkdirs()
                || !keys.isDirectory() && !keys.mkdirs() || !offline.isDirectory() && !offline.mkdirs()
                || !groups.isDirectory() && !groups.mkdirs() || !profiles.isDirectory() && !profiles.mkdirs()
                || !pictures.isDirectory() && !pictures.mkdirs()) {
            throw new IOException("cannot make the data folder " + dataFolder);
        }
    }

    public synchronized byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    public synchronized int randomInt(int bound) {
        return random.nextInt(bound);
    }

    /** The account of the login, or null. */
    public synchronized Properties account(String login) throws IOException {
        return read(accounts, login);
    }

    public synchronized void saveAccount(String login, Properties account) throws IOException {
        write(accounts, login, account);
    }

    public synchronized boolean deleteAccount(String login) {
        file(keys, login).delete();
        file(profiles, login).delete();
        new File(pictures, login + ".image").delete();
        new File(pictures, login + ".preview").delete();
        return file(accounts, login).delete();
    }

    /** The code on its way to the number of the login, or null. */
    public synchronized Properties code(String login) throws IOException {
        return read(codes, login);
    }

    public synchronized void saveCode(String login, Properties code) throws IOException {
        write(codes, login, code);
    }

    public synchronized void deleteCode(String login) {
        file(codes, login).delete();
    }

    /** The end-to-end keys of the login, or null. */
    public synchronized Properties keys(String login) throws IOException {
        return read(keys, login);
    }

    public synchronized void saveKeys(String login, Properties p) throws IOException {
        write(keys, login, p);
    }

    /** What the login set about itself (empty when nothing). */
    public synchronized Properties profile(String login) throws IOException {
        Properties p = read(profiles, login);
        return p == null ? new Properties() : p;
    }

    public synchronized void saveProfile(String login, Properties p) throws IOException {
        write(profiles, login, p);
    }

    /** The login's picture of the type (image or preview), or null. */
    public synchronized byte[] picture(String login, String type) throws IOException {
        File f = pictureFile(login, type);
        if (!f.isFile()) {
            return null;
        }
        byte[] bytes = new byte[(int) f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return bytes;
    }

    /** Keeps the login's picture of the type; null deletes it. */
    public synchronized void savePicture(String login, String type, byte[] bytes) throws IOException {
        File f = pictureFile(login, type);
        if (bytes == null) {
            f.delete();
            return;
        }
        File tmp = new File(pictures, login + "." + type + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        f.delete();
        if (!tmp.renameTo(f)) {
            throw new IOException("cannot write " + f);
        }
    }

    private File pictureFile(String login, String type) {
        file(pictures, login); // checks the login
        if (!type.equals("image") && !type.equals("preview")) {
            throw new IllegalArgumentException("not a picture type: " + type);
        }
        return new File(pictures, login + "." + type);
    }

    /** The group of the id (CREATOR-CREATION), or null. */
    public synchronized Properties group(String id) throws IOException {
        return isGroupId(id) ? read(groups, id) : null;
    }

    public synchronized void saveGroup(String id, Properties group) throws IOException {
        if (!isGroupId(id)) {
            throw new IllegalArgumentException("not a group id: " + id);
        }
        write(groups, id, group);
    }

    public synchronized void deleteGroup(String id) {
        if (isGroupId(id)) {
            file(groups, id).delete();
            new File(pictures, id + ".image").delete();
            new File(pictures, id + ".preview").delete();
        }
    }

    /** The ids of all groups. */
    public synchronized List groupIds() {
        String[] names = groups.list();
        List ids = new ArrayList();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].endsWith(".properties")) {
                ids.add(names[i].substring(0, names[i].length() - ".properties".length()));
            }
        }
        return ids;
    }

    /** A group id: two logins' worth of digits joined by '-', as CREATOR-CREATION. */
    static boolean isGroupId(String id) {
        int dash = id.indexOf('-');
        if (dash <= 0 || dash == id.length() - 1 || id.indexOf('-', dash + 1) >= 0) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            if (i != dash && (id.charAt(i) < '0' || id.charAt(i) > '9')) {
                return false;
            }
        }
        return true;
    }

    /** Keeps a stanza for the login until it answers it. */
    public synchronized void queue(String login, StanzaNode stanza) throws IOException {
        File folder = queueFolder(login);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot make " + folder);
        }
        String[] names = queueNames(folder);
        long next = names.length == 0 ? 1 : Long.parseLong(names[names.length - 1].substring(0, 12)) + 1;
        String name = Long.toString(next);
        while (name.length() < 12) {
            name = "0" + name;
        }
        File tmp = new File(folder, name + ".tmp");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
        try {
            writeNode(out, stanza);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(new File(folder, name + ".stanza"))) {
            throw new IOException("cannot write " + tmp);
        }
    }

    /** The stanzas kept for the login, oldest first. */
    public synchronized List queued(String login) throws IOException {
        File folder = queueFolder(login);
        String[] names = queueNames(folder);
        List stanzas = new ArrayList(names.length);
        for (int i = 0; i < names.length; i++) {
            stanzas.add(readQueued(new File(folder, names[i])));
        }
        return stanzas;
    }

    /**
     * Drops the oldest stanza kept for the login that has the tag and the from and id attributes,
     * when participant is not null that participant and, when type is not null, that type
     * (typeDefault when it has none). @return true if one was kept
     */
    public synchronized boolean unqueue(String login, String tag, String from, String id, String participant,
            String type, String typeDefault) throws IOException {
        File folder = queueFolder(login);
        String[] names = queueNames(folder);
        for (int i = 0; i < names.length; i++) {
            File f = new File(folder, names[i]);
            StanzaNode s = readQueued(f);
            if (s.tag.equals(tag) && from.equals(s.getAttr("from", null)) && id.equals(s.getAttr("id", null))
                    && (participant == null || participant.equals(s.getAttr("participant", null)))
                    && (type == null || type.equals(s.getAttr("type", typeDefault)))) {
                return f.delete();
            }
        }
        return false;
    }

    private File queueFolder(String login) {
        file(offline, login); // checks the login
        return new File(offline, login);
    }

    private static String[] queueNames(File folder) {
        String[] names = folder.list();
        if (names == null) {
            return new String[0];
        }
        List kept = new ArrayList();
        for (int i = 0; i < names.length; i++) {
            if (names[i].endsWith(".stanza")) {
                kept.add(names[i]);
            }
        }
        names = (String[]) kept.toArray(new String[kept.size()]);
        Arrays.sort(names);
        return names;
    }

    private static StanzaNode readQueued(File f) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            return readNode(in);
        } finally {
            in.close();
        }
    }

    /** A stanza as: tag, attribute count and pairs, data (length, -1 for none), children (count, -1 for none). */
    private static void writeNode(DataOutputStream out, StanzaNode node) throws IOException {
        out.writeUTF(node.tag);
        int count = node.attributes == null ? 0 : node.attributes.length;
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF(node.attributes[i].key);
            out.writeUTF(node.attributes[i].value);
        }
        out.writeInt(node.content == null ? -1 : node.content.length);
        if (node.content != null) {
            out.write(node.content);
        }
        out.writeInt(node.children == null ? -1 : node.children.length);
        for (int i = 0; node.children != null && i < node.children.length; i++) {
            writeNode(out, node.children[i]);
        }
    }

    private static StanzaNode readNode(DataInputStream in) throws IOException {
        String tag = in.readUTF();
        StanzaAttribute[] attributes = new StanzaAttribute[in.readInt()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = new StanzaAttribute(in.readUTF(), in.readUTF());
        }
        int length = in.readInt();
        byte[] content = null;
        if (length >= 0) {
            content = new byte[length];
            in.readFully(content);
        }
        int count = in.readInt();
        if (count < 0) {
            return new StanzaNode(tag, attributes, content);
        }
        StanzaNode[] children = new StanzaNode[count];
        for (int i = 0; i < count; i++) {
            children[i] = readNode(in);
        }
        return new StanzaNode(tag, attributes, children);
    }

    /** The record of a login in the folder (of a group id in groups/, or pictures/). */
    private static File file(File folder, String login) {
        if ((folder.getName().equals("groups") || folder.getName().equals("pictures")) && isGroupId(login)) {
            return new File(folder, login + ".properties");
        }
        for (int i = 0; i < login.length(); i++) {
            if (login.charAt(i) < '0' || login.charAt(i) > '9') {
                throw new IllegalArgumentException("not a login: " + login);
            }
        }
        return new File(folder, login + ".properties");
    }

    private static Properties read(File folder, String login) throws IOException {
        File f = file(folder, login);
        if (!f.isFile()) {
            return null;
        }
        Properties p = new Properties();
        InputStream in = new FileInputStream(f);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    /** Writes a record to a new file and then puts it in place, so a crash leaves the old or the new one. */
    private static void write(File folder, String login, Properties p) throws IOException {
        File f = file(folder, login);
        File tmp = new File(folder, login + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) {
                throw new IOException("cannot write " + f);
            }
        }
    }
}
