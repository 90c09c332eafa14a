package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Binary forms of messages (the records of the chat data files) and of the
 * packets the screens send to the messaging service.
 *
 * A record is: int version, the header (key, status and receipt counters;
 * its size only depends on the key, so it is rewritten in place) and the body.
 */
public final class MessageCodec {

    public static final int VERSION = 20;

    // ---------------------------------------------------------------- messages

    public static void writeFullMessage(Message m, DataOutputStream out, boolean headerOnly,
                                        boolean withCipher) throws IOException {
        writeMessageHeader(m, VERSION, out);
        if (!headerOnly) {
            writeBody(m, VERSION, out, withCipher);
        }
    }

    /**
     * Reads the next record. Returns null for a record of an unknown version
     * (the rest of the stream can not be read then), throws EOFException at the end.
     */
    public static Message readFullMessage(DataInputStream in, boolean withCipher) throws IOException {
        int version = in.readInt();
        if (version < 18 || version > VERSION) {
            AppUtils.logEntry(-3841660243310498027L, new Object[]{String.valueOf(version)});
            return null;
        }
        Message m = readMessageHeader(in, version);
        readBody(m, version, in, withCipher);
        return m;
    }

    public static void writeMessageHeader(Message m, int version, DataOutputStream out) throws IOException {
        out.writeInt(version);
        out.writeUTF(m.key.jid);
        out.writeBoolean(m.key.fromMe);
        out.writeUTF(m.key.id);
        out.writeInt(m.status);
        out.writeInt(m.flags);
        out.writeInt(m.recipientCount);
        out.writeInt(m.pendingDelivered);
        out.writeInt(m.pendingRead);
        out.writeInt(m.pendingPlayed);
    }

    /** Reads the header; the version int before it was already read. */
    public static Message readMessageHeader(DataInputStream in, int version) throws IOException {
        String jid = in.readUTF();
        boolean fromMe = in.readBoolean();
        String id = in.readUTF();
        Message m = new Message(new MessageKey(jid, fromMe, id));
        m.status = in.readInt();
        m.flags = in.readInt();
        m.recipientCount = in.readInt();
        m.pendingDelivered = in.readInt();
        m.pendingRead = in.readInt();
        m.pendingPlayed = in.readInt();
        return m;
    }

    /**
     * Header and the fixed start of the body (time and type), which fit in the
     * few bytes read ahead when a header is updated; the version was already read.
     */
    public static Message readMessage(DataInputStream in, int version) throws IOException {
        Message m = readMessageHeader(in, version);
        m.timestamp = in.readLong();
        m.mediaType = in.readByte();
        return m;
    }

    public static void writeMessage(Message m, int version, DataOutputStream out) throws IOException {
        writeMessageHeader(m, version, out);
        writeBody(m, version, out, false);
    }

    public static byte[] messageToBytes(Message m) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(m.size());
        DataOutputStream out = new DataOutputStream(bytes);
        writeFullMessage(m, out, false, true);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Copies the message through its binary form: into the given message when
     * there is one (header only), else into a new one (with the body if full).
     */
    public static Message copyMessage(Message m, Message into, boolean full) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(m.size());
            DataOutputStream out = new DataOutputStream(bytes);
            writeFullMessage(m, out, into != null || !full, true);
            out.flush();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            Message copy = readMessageHeader(in, in.readInt());
            if (into == null) {
                if (full) {
                    readBody(copy, VERSION, in, true);
                }
                copy.mediaInfo = m.mediaInfo;
                return copy;
            }
            into.status = copy.status;
            into.flags = copy.flags;
            into.recipientCount = copy.recipientCount;
            into.pendingDelivered = copy.pendingDelivered;
            into.pendingRead = copy.pendingRead;
            into.pendingPlayed = copy.pendingPlayed;
            return into;
        } catch (IOException e) {
            throw new CodecException(new StringBuffer("IOException: ").append(e.getMessage()).toString());
        }
    }

    private static void writeBody(Message m, int version, DataOutputStream out, boolean withCipher)
            throws IOException {
        out.writeLong(m.timestamp);
        out.writeByte(m.mediaType);
        out.writeByte(m.dataFormat);
        // the text is kept as its UTF-8 bytes, which have no length limit
        writeBytes(m.hasData() ? m.getBytes() : null, out);
        writeBytes(m.payload, out);

        AppUtils.writeNullableUTF(m.participant, out);
        AppUtils.writeNullableUTF(m.author, out);
        AppUtils.writeNullableUTF(m.senderJid, out);
        AppUtils.writeNullableUTF(m.remoteName, out);
        AppUtils.writeNullableUTF(m.address, out);
        AppUtils.writeNullableUTF(m.caption, out);
        AppUtils.writeNullableUTF(m.notifyName, out);

        AppUtils.writeNullableUTF(m.mediaUrl, out);
        AppUtils.writeNullableUTF(m.mimeType, out);
        AppUtils.writeNullableUTF(m.mediaKey, out);
        AppUtils.writeNullableUTF(m.mediaIv, out);
        writeBytes(m.mediaSha, out);
        AppUtils.writeNullableUTF(m.hash, out);
        AppUtils.writeNullableUTF(m.fileName, out);
        AppUtils.writeNullableUTF(m.mediaExtra, out);
        out.writeLong(m.mediaSize);
        out.writeInt(m.duration);
        out.writeInt(m.mediaSubtype);
        out.writeInt(m.width);
        out.writeInt(m.height);
        out.writeDouble(m.latitude);
        out.writeDouble(m.longitude);
        AppUtils.writeNullableUTF(m.locationName, out);

        AppUtils.writeNullableUTF(m.details, out);
        AppUtils.writeNullableUTF(m.extras, out);
        AppUtils.writeNullableUTF(m.extra1, out);
        AppUtils.writeNullableUTF(m.extra2, out);
        AppUtils.writeNullableUTF(m.extra3, out);
        AppUtils.writeNullableUTF(m.extra4, out);

        out.writeBoolean(m.shared);
        out.writeBoolean(m.muted);
        out.writeInt(m.mode);
        out.writeLong(m.expiration);

        // since 20: the media file's place and its thumbnails (CopyBackupTask counts them in fileIndex)
        MediaInfo media = m.mediaInfo instanceof MediaInfo ? (MediaInfo) m.mediaInfo : null;
        if (version >= 20) {
            out.writeBoolean(media != null);
        }
        if (version >= 20 && media != null) {
            AppUtils.writeNullableUTF(media.localPath, out);
            out.writeInt(media.fileIndex);
            out.writeInt(media.sizeLevel);
        }

        out.writeBoolean(withCipher);
        if (withCipher) {
            writeCipherMessage(m.cipher, out);
            writeCipherMessage(m.senderKeyCipher, out);
        }
    }

    private static void readBody(Message m, int version, DataInputStream in, boolean withCipher)
            throws IOException {
        m.timestamp = in.readLong();
        m.mediaType = in.readByte();
        m.dataFormat = in.readByte();
        byte[] data;
        if ((data = readBytes(in)) != null) {
            m.setData(data);
        }
        m.payload = readBytes(in);

        m.participant = AppUtils.readNullableUTF(in);
        m.author = AppUtils.readNullableUTF(in);
        m.senderJid = AppUtils.readNullableUTF(in);
        m.remoteName = AppUtils.readNullableUTF(in);
        m.address = AppUtils.readNullableUTF(in);
        m.caption = AppUtils.readNullableUTF(in);
        m.notifyName = AppUtils.readNullableUTF(in);

        m.mediaUrl = AppUtils.readNullableUTF(in);
        m.mimeType = AppUtils.readNullableUTF(in);
        m.mediaKey = AppUtils.readNullableUTF(in);
        m.mediaIv = AppUtils.readNullableUTF(in);
        m.mediaSha = readBytes(in);
        m.hash = AppUtils.readNullableUTF(in);
        m.fileName = AppUtils.readNullableUTF(in);
        m.mediaExtra = AppUtils.readNullableUTF(in);
        m.mediaSize = in.readLong();
        m.duration = in.readInt();
        m.mediaSubtype = in.readInt();
        m.width = in.readInt();
        m.height = in.readInt();
        m.latitude = in.readDouble();
        m.longitude = in.readDouble();
        m.locationName = AppUtils.readNullableUTF(in);

        m.details = AppUtils.readNullableUTF(in);
        m.extras = AppUtils.readNullableUTF(in);
        m.extra1 = AppUtils.readNullableUTF(in);
        m.extra2 = AppUtils.readNullableUTF(in);
        m.extra3 = AppUtils.readNullableUTF(in);
        m.extra4 = AppUtils.readNullableUTF(in);

        m.shared = in.readBoolean();
        m.muted = in.readBoolean();
        m.mode = in.readInt();
        m.expiration = in.readLong();

        if (version >= 20 && in.readBoolean()) {
            MediaInfo media = new MediaInfo(m); // the media key of the message
            media.localPath = AppUtils.readNullableUTF(in);
            media.fileIndex = in.readInt();
            media.sizeLevel = in.readInt();
            m.mediaInfo = media;
        }

        if (in.readBoolean()) {
            CipherMessage cipher = readCipherMessage(in);
            CipherMessage senderKeyCipher = readCipherMessage(in);
            if (withCipher) {
                m.cipher = cipher;
                m.senderKeyCipher = senderKeyCipher;
            }
        }
    }

    // ---------------------------------------------------------------- parts

    public static void writeCipherMessage(CipherMessage c, DataOutputStream out) throws IOException {
        out.writeBoolean(c != null);
        if (c != null) {
            out.writeInt(c.version);
            out.writeInt(c.type);
            writeBytes(c.data, out);
        }
    }

    public static CipherMessage readCipherMessage(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        int version = in.readInt();
        int type = in.readInt();
        return new CipherMessage(version, type, readBytes(in));
    }

    /** A chat summary as the service sends it: jid, unread count, last message and group data. */
    public static ChatEntry readGroupInfo(DataInputStream in) throws IOException {
        String jid = in.readUTF();
        boolean group = in.readBoolean();
        ChatEntry e = new ChatEntry(jid, group);
        e.unreadCount = in.readInt();
        e.flags = in.readInt();
        e.timestamp = in.readLong();
        e.sortTime = in.readLong();
        e.remoteJid = AppUtils.readNullableUTF(in);
        e.fromMe = in.readBoolean();
        e.messageType = in.readByte();
        e.dataSize = in.readInt();
        e.setPreviewText(AppUtils.readNullableUTF(in));
        if (group) {
            e.info.displayName = AppUtils.readNullableUTF(in);
            e.info.mutedUntilMillis = in.readLong();
            e.info.lastAddress = AppUtils.readNullableUTF(in);
            e.info.lastSeenMillis = in.readLong();
            e.info.notifyEnabled = in.readBoolean();
            e.info.firstNick = AppUtils.readNullableUTF(in);
        }
        return e;
    }

    // ---------------------------------------------------------------- packets

    public static byte[] stringsWithPrefixToBytes(String[] strings, byte prefix) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(prefix);
        out.writeInt(strings.length);
        for (int i = 0; i < strings.length; i++) {
            AppUtils.writeNullableUTF(strings[i], out);
        }
        out.flush();
        return bytes.toByteArray();
    }

    public static byte[] framesToBytes(PhotoRequest[] requests) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(requests.length);
        for (int i = 0; i < requests.length; i++) {
            requests[i].write(out);
        }
        out.flush();
        return bytes.toByteArray();
    }

    public static byte[] pendingTaskToBytes(PresenceRequest request) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        AppUtils.writeNullableUTF(request.jid, out);
        out.writeInt(request.kind);
        AppUtils.writeNullableUTF(request.extra, out);
        out.writeLong(request.timestamp);
        AppUtils.writeNullableUTF(request.participant, out);
        out.flush();
        return bytes.toByteArray();
    }

    public static byte[] statusToBytes(Status status) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeKey(status.key, out);
        out.writeInt(status.type);
        out.writeInt(status.code);
        out.writeInt(status.progress);
        out.writeInt(status.priority);
        out.flush();
        return bytes.toByteArray();
    }

    public static byte[] contactToBytes(Contact2 contact) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        AppUtils.writeNullableUTF(contact.label, out);
        AppUtils.writeNullableUTF(contact.path, out);
        AppUtils.writeNullableUTF(contact.mediaPath, out);
        AppUtils.writeNullableUTF(contact.thumbPath, out);
        out.writeInt(contact.targetWidth);
        out.writeInt(contact.targetHeight);
        out.writeInt(contact.offsetX);
        out.writeInt(contact.offsetY);
        out.flush();
        return bytes.toByteArray();
    }

    public static byte[] sessionToBytes(ClassInfoStream session) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeKey(session.key, out);
        out.writeInt(session.unreadCount);
        AppUtils.writeNullableUTF(session.altJid, out);
        out.writeInt(session.altCount);
        out.flush();
        return bytes.toByteArray();
    }

    private static void writeKey(MessageKey key, DataOutputStream out) throws IOException {
        out.writeBoolean(key != null);
        if (key != null) {
            out.writeUTF(key.jid);
            out.writeBoolean(key.fromMe);
            out.writeUTF(key.id);
        }
    }

    private static void writeBytes(byte[] b, DataOutputStream out) throws IOException {
        if (b == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(b.length);
        out.write(b);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length;
        if ((length = in.readInt()) < 0) {
            return null;
        }
        byte[] b = new byte[length];
        in.readFully(b);
        return b;
    }
}
