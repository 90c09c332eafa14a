/*
 * Writes or patches one ChatId record in the file at FileCache.getMmsDir(), then stores the
 * record's position and name offset back into the ChatId. A record is a byte 3, the name offset as
 * a long, the message timestamp, a kind byte and, when present, the name as a nullable UTF string.
 * A negative expiresAt means no record exists yet, so one is appended. Otherwise only a name can
 * be added: it is appended at the end of the file and linked by overwriting the record's offset
 * long.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

final class WriteDataTask extends NetTask {

    private final ChatId chatId;

    public WriteDataTask(ChatId id, DoneCallback cb) {
        super(null, cb);
        chatId = id;
    }

    public final boolean run() {
        return writeChatId(chatId);
    }

    public static boolean writeChatId(ChatId id) {
        String path = FileCache.getMmsDir();
        FileConnection fc = null;
        OutputStream os = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream bdos = null;
        long pos = id.expiresAt;
        long chatNameOffset = id.serverId;
        long msgTs = id.getMsgTimestamp();
        // A name is written only when serverId is negative and chatName is set, that is, when the
        // name has no stored offset yet.
        boolean hasOverflow = chatNameOffset < 0 && id.chatName != null;
        try {
            long fileSize;
            fc = AppUtils.openFileConnection(path, 3);
            if (!fc.exists()) {
                fc.create();
                fileSize = 0;
            } else {
                fileSize = fc.fileSize();
            }
            if (pos < 0) {
                pos = fileSize;
                bos = new ByteArrayOutputStream();
                bdos = new DataOutputStream(bos);
                bdos.writeByte(3);
                bdos.writeLong(chatNameOffset);
                bdos.writeLong(msgTs);
                bdos.writeByte(id.kind);
                bdos.flush();
                bos.flush();
                // The header is 1 + 8 + 8 + 1 = 18 bytes, so a record appended to a 500-byte file
                // starts at 500 and its name at 518.
                if (hasOverflow) {
                    chatNameOffset = pos + bos.size();
                    AppUtils.writeNullableUTF(id.chatName, bdos);
                }
                bdos.flush();
                bos.flush();
                byte[] buf = bos.toByteArray();
                AppUtils.closeOutput(bdos);
                bdos = null;
                AppUtils.closeOutput(bos);
                bos = null;
                // The offset is known only after the header is buffered, so AppUtils.writeLong is
                // passed 1, the index where the header's long begins, and the buffer is patched
                // before the single write.
                if (hasOverflow) {
                    AppUtils.writeLong(buf, chatNameOffset, 1);
                }
                AppUtils.logEntry(-219061312129421994L, new Object[]{new StringBuffer().append("").append(pos).toString(), new StringBuffer().append("").append(chatNameOffset).toString(), new StringBuffer().append("").append(msgTs).toString(), new StringBuffer().append("").append(id.chatName).toString()});
                os = fc.openOutputStream(pos);
                os.write(buf);
                os.flush();
            } else if (hasOverflow) {
                // For an existing record at 100 in a 700-byte file, the name is appended at 700
                // and the long at 101 is overwritten with 700.
                chatNameOffset = fileSize;
                os = fc.openOutputStream(chatNameOffset);
                bdos = new DataOutputStream(os);
                AppUtils.writeNullableUTF(id.chatName, bdos);
                bdos.flush();
                os.flush();
                if (pos >= 0) {
                    long flagPos = pos + 1;
                    // If the offset long would lie beyond the old end of the file, the method logs
                    // and returns true without updating the ChatId fields.
                    if (flagPos > fileSize) {
                        AppUtils.logEntry(-5842097312564144051L, new Object[]{new StringBuffer().append("").append(flagPos).toString(), new StringBuffer().append("").append(fileSize).toString(), new StringBuffer().append("").append(id.chatName).toString()});
                        return true;
                    }
                    AppUtils.logEntry(-7558787861937501206L, new Object[]{new StringBuffer().append("").append(pos).toString(), new StringBuffer().append("").append(chatNameOffset).toString(), new StringBuffer().append("").append(id.chatName).toString()});
                    AppUtils.closeOutput(bdos);
                    bdos = null;
                    AppUtils.closeOutput(os);
                    os = null;
                    os = fc.openOutputStream(flagPos);
                    bdos = new DataOutputStream(os);
                    bdos.writeLong(chatNameOffset);
                    bdos.flush();
                    os.flush();
                } else {
                    AppUtils.logEntry(-7400871767434331034L, new Object[]{new StringBuffer().append("").append(chatNameOffset).toString(), new StringBuffer().append("").append(id.chatName).toString()});
                }
            }
            // Saving the position and offset makes a later call with the same ChatId patch the
            // record or write nothing, instead of appending another record; on failure neither
            // field changes.
            id.serverId = chatNameOffset;
            id.expiresAt = pos;
        } catch (Throwable e) {
            AppUtils.logEntry(-6783305132185081281L, new Object[]{new StringBuffer().append("").append(chatNameOffset).toString(), new StringBuffer().append("").append(pos).toString(), new StringBuffer().append("").append(msgTs).toString(), new StringBuffer().append("").append(id.chatName).toString(), e});
            return false;
        } finally {
            AppUtils.closeOutput(bdos);
            AppUtils.closeOutput(os);
            AppUtils.closeConnection(fc);
            AppUtils.closeOutput(bos);
        }
        return true;
    }
}
