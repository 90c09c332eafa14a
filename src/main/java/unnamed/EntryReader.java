package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads the packets that the background MIDlet sends to the foreground, in
 * the forms MessageCodec writes them; and lists of strings, as kept in files.
 */
public final class EntryReader {

    /** A message, as MessageCodec.messageToBytes writes it. */
    public static Message messageFromBytes(byte[] data) throws IOException {
        DataInputStream in = open(data);
        try {
            return MessageCodec.readFullMessage(in, true);
        } finally {
            AppUtils.closeInput(in);
        }
    }

    /** The progress of a transfer, as MessageCodec.statusToBytes writes it. */
    public static Status statusFromBytes(byte[] data) throws IOException {
        DataInputStream in = open(data);
        try {
            Status status = new Status();
            status.key = readKey(in);
            status.type = in.readInt();
            status.code = in.readInt();
            status.progress = in.readInt();
            status.priority = in.readInt();
            return status;
        } finally {
            AppUtils.closeInput(in);
        }
    }

    /** A presence or typing request, as MessageCodec.pendingTaskToBytes writes it. */
    public static PresenceRequest pendingTaskFromBytes(byte[] data) throws IOException {
        DataInputStream in = open(data);
        try {
            String jid = AppUtils.readNullableUTF(in);
            int kind = in.readInt();
            String extra = AppUtils.readNullableUTF(in);
            long timestamp = in.readLong();
            PresenceRequest request = new PresenceRequest(jid, kind, extra, timestamp);
            request.participant = AppUtils.readNullableUTF(in);
            return request;
        } finally {
            AppUtils.closeInput(in);
        }
    }

    /** The unread count of a chat, as MessageCodec.sessionToBytes writes it. */
    public static ClassInfoStream sessionFromBytes(byte[] data) throws IOException {
        DataInputStream in = open(data);
        try {
            ClassInfoStream session = new ClassInfoStream();
            session.key = readKey(in);
            session.unreadCount = in.readInt();
            session.altJid = AppUtils.readNullableUTF(in);
            session.altCount = in.readInt();
            return session;
        } finally {
            AppUtils.closeInput(in);
        }
    }

    /**
     * The changed record of a contact: its jid (UTF), the host (nullable
     * UTF), the last active time (long), the address (nullable UTF) and the
     * first seen time (long).
     */
    public static UserRecord syncInfoFromBytes(byte[] data) throws IOException {
        DataInputStream in = open(data);
        try {
            UserRecord record = new UserRecord();
            record.nick = in.readUTF();
            record.host = AppUtils.readNullableUTF(in);
            record.lastActiveMillis = in.readLong();
            record.address = AppUtils.readNullableUTF(in);
            record.firstSeenMillis = in.readLong();
            return record;
        } finally {
            AppUtils.closeInput(in);
        }
    }

    /** The identity key of a contact: its jid (UTF), then the key (int length, -1 for none, and the bytes). */
    public static MediaBlob blobFromBytes(byte[] data) throws IOException {
        DataInputStream in = open(data);
        try {
            String jid = in.readUTF();
            int length = in.readInt();
            byte[] key = null;
            if (length >= 0) {
                key = new byte[length];
                in.readFully(key);
            }
            return new MediaBlob(jid, key);
        } finally {
            AppUtils.closeInput(in);
        }
    }

    /** A list of strings: the count (int), then each as UTF. */
    public static Vector readStringList(DataInputStream in) throws IOException {
        int count = in.readInt();
        Vector list = new Vector(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            list.addElement(in.readUTF());
        }
        return list;
    }

    /** The form readStringList reads; null for no list. */
    public static byte[] stringListToBytes(Vector list) throws IOException {
        if (list == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            out.writeUTF((String) list.elementAt(i));
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** The form blobFromBytes reads: the jid, the length of the key (-1 for none) and the key. */
    public static byte[] blobToBytes(String jid, byte[] key) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(jid);
        out.writeInt(key == null ? -1 : key.length);
        if (key != null) {
            out.write(key);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** The form ForwardPairTask reads: the jid and its capabilities. */
    public static byte[] capsToBytes(String jid, long caps) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(jid);
        out.writeLong(caps);
        out.flush();
        return bytes.toByteArray();
    }

    private static DataInputStream open(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** A key as MessageCodec writes it: a flag, then the jid, fromMe and the id. */
    private static MessageKey readKey(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        String jid = in.readUTF();
        boolean fromMe = in.readBoolean();
        String id = in.readUTF();
        return new MessageKey(jid, fromMe, id);
    }
}
