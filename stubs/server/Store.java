/* Stand-in for the chat service's servers: the state they keep, in files under the data folder. */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Properties;

/**
 * The server's state, one properties file a record, so that it survives a restart:
 * <ul>
 * <li>accounts/LOGIN.properties: an account (LOGIN is the country code and the number, digits
 * only): cc, in, id (the identity of the device that registered it, base64), pw (the password,
 * base64), created (ms), expiration (s), token (the token for the next login, base64; may be
 * missing);</li>
 * <li>codes/LOGIN.properties: a registration code on its way: code, id, method, sent (ms),
 * guesses, next (ms, the earliest time of the next guess).</li>
 * </ul>
 * Every method is synchronized on the store: the services run in many threads.
 */
public final class Store {

    private final File accounts;
    private final File codes;
    private final SecureRandom random = new SecureRandom();

    public Store(File dataFolder) throws IOException {
        accounts = new File(dataFolder, "accounts");
        codes = new File(dataFolder, "codes");
        if (!accounts.isDirectory() && !accounts.mkdirs() || !codes.isDirectory() && !codes.mkdirs()) {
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

    private static File file(File folder, String login) {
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
