package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads the media record written by {@link WriteDataTask} at a position of
 * the media file, with its name if asked.
 */
final class LoadHeaderTask extends NetTask {

    private final long position;
    private final boolean withName;

    /** The record read, or null. */
    public ChatId header;

    public LoadHeaderTask(long position, boolean withName) {
        super("load media header " + position, null);
        this.position = position;
        this.withName = withName;
    }

    public final boolean run() {
        FileConnection fc = null;
        InputStream in = null;
        DataInputStream din = null;
        try {
            fc = AppUtils.openFileConnection(FileCache.getMmsDir(), Connector.READ);
            if (!fc.exists() || position < 0 || position >= fc.fileSize()) {
                AppUtils.logEntry(-1846319905723560517L, new Object[]{String.valueOf(position)});
                return false;
            }
            in = fc.openInputStream();
            AppUtils.skipFully(in, position);
            din = new DataInputStream(in);
            byte version = din.readByte();
            long nameOffset = din.readLong();
            long msgTimestamp = din.readLong();
            byte kind = din.readByte();
            if (version != 3) {
                AppUtils.logEntry(5079826421573920962L, new Object[]{String.valueOf(position), String.valueOf(version)});
                return false;
            }
            ChatId id = new ChatId(nameOffset, kind, msgTimestamp, position);
            if (withName && nameOffset >= 0) {
                AppUtils.closeInput(din);
                din = null;
                AppUtils.closeInput(in);
                in = fc.openInputStream();
                AppUtils.skipFully(in, nameOffset);
                din = new DataInputStream(in);
                id.chatName = AppUtils.readNullableUTF(din);
            }
            header = id;
            return true;
        } catch (Throwable e) {
            AppUtils.logEntry(6620593150871377924L, new Object[]{String.valueOf(position), e.toString()});
            return false;
        } finally {
            AppUtils.closeInput(din);
            AppUtils.closeInput(in);
            AppUtils.closeConnection(fc);
        }
    }
}
