package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The account's identity token, kept in a file outside the record stores
 * (LicenseStore.getTokenPath()) so that it outlives a reinstall.
 * <p/>
 * The file holds the country code and the number it was made for, then the
 * token bytes: the key a new client makes for its first registration request,
 * the id the registration server hands out ("created") or the recovery token
 * the chat server sends. The registration requests send it as their "id".
 */
public final class CodeVerifier {
    private static final int version = 1;

    private CodeVerifier() {
    }

    /** The token kept for this number, or null if there is none (or it is for another number). */
    public static synchronized byte[] readKey(int countryCode, String number) throws IOException {
        byte[] data = readFile();
        if (data == null || data.length == 0) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            if (in.readByte() != version) {
                AppUtils.logEntry(0L, new Object[] { "token file version", "" + data[0] });
                return null;
            }
            int storedCode = in.readInt();
            String storedNumber = in.readUTF();
            byte[] token = new byte[in.readUnsignedShort()];
            in.readFully(token);
            if (storedCode != countryCode || !storedNumber.equals(number)) {
                AppUtils.logEntry(0L, new Object[] { "token is for another number" });
                return null;
            }
            return token;
        } catch (IOException e) {
            AppUtils.logEntry(0L, new Object[] { "token file unreadable", e });
            return null;
        }
    }

    /** Keeps the key a new client made. @return false if it could not be written */
    public static boolean writeKey(int countryCode, String number, byte[] key) {
        try {
            return writeId(countryCode, number, key);
        } catch (IOException e) {
            AppUtils.logEntry(0L, new Object[] { "token write failed", e });
            return false;
        } catch (SecurityException e) {
            AppUtils.logEntry(0L, new Object[] { "token write refused", e });
            return false;
        }
    }

    /**
     * Keeps the id for this number; a null id removes the file.
     * @return true if the file now holds the id (or is gone)
     */
    public static synchronized boolean writeId(int countryCode, String number, byte[] id) throws IOException {
        String path = LicenseStore.getTokenPath();
        if (id == null) {
            return AppUtils.deleteFile(path);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(id.length + 32);
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(version);
        data.writeInt(countryCode);
        data.writeUTF(number);
        data.writeShort(id.length);
        data.write(id);
        data.flush();

        FileConnection fc = null;
        OutputStream out = null;
        try {
            fc = AppUtils.openFileForWrite(path);
            out = fc.openOutputStream();
            out.write(bytes.toByteArray());
            out.flush();
        } finally {
            AppUtils.closeOutput(out);
            AppUtils.closeConnection(fc);
        }
        byte[] written = readKey(countryCode, number);
        return written != null && !AppUtils.bytesDiffer(written, id);
    }

    /**
     * Keeps a token the server sent for this number and reads it back.
     * @return true if the file holds the token
     */
    public static boolean verify(int countryCode, String number, byte[] token) {
        if (token == null || token.length == 0 || number == null) {
            return false;
        }
        try {
            byte[] stored = readKey(countryCode, number);
            if (stored != null && !AppUtils.bytesDiffer(stored, token)) {
                return true;
            }
            return writeId(countryCode, number, token);
        } catch (IOException e) {
            AppUtils.logEntry(0L, new Object[] { "token check failed", e });
            return false;
        } catch (SecurityException e) {
            AppUtils.logEntry(0L, new Object[] { "token check refused", e });
            return false;
        }
    }

    private static byte[] readFile() throws IOException {
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = AppUtils.openFileConnection(LicenseStore.getTokenPath(), Connector.READ);
            if (!fc.exists()) {
                return null;
            }
            byte[] data = new byte[(int) fc.fileSize()];
            in = fc.openInputStream();
            if (AppUtils.readInto(in, data) != data.length) {
                return null;
            }
            return data;
        } finally {
            AppUtils.closeInput(in);
            AppUtils.closeConnection(fc);
        }
    }
}
