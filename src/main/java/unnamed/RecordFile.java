package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Sequential reader starting at startOffset. The layout is an optional 4-byte count, then records
 * made of an active byte, a 4-byte length and the data. readPos is the absolute file offset of the
 * next record.
 */
public final class RecordFile {

    private final String path;
    private final int startOffset;

    FileConnection connection;
    private InputStream inputStream;
    private LimitedInputStream limitedStream;
    DataInputStream dataStream;
    /**
     * Stays -1 until the first readRecord. After that it holds the start offset of the last record
     * read.
     */
    int lastRecordStart = -1;
    int readPos;
    long fileSize;
    int numRecords;
    private boolean hasCountHeader = true;
    private boolean streamsClosed;
    private boolean closed;

    public RecordFile(String path, int startOffset) {
        this(path, startOffset, Connector.READ, true);
    }

    public RecordFile(String path, int startOffset, boolean bool_false) {
        this(path, startOffset, Connector.READ, false);
    }

    public RecordFile(String path, int startOffset, int mode, boolean readCountHeader) {
        this.path = path;
        this.startOffset = startOffset;
        this.hasCountHeader = readCountHeader;

        try {
            connection = AppUtils.openFileConnection(this.path, mode);
            fileSize = connection.fileSize();

            // When startOffset is at or past the end, no streams are opened, isOpen is false and
            // close zeroes fileSize.
            if(startOffset < fileSize) {
                openStreams();
            } else {
                this.close();
            }
        } catch (IOException e) {
            AppUtils.logEntry(7832727807283624894L, new Object[] {
                (e+""), path+"", connection+"", startOffset+"", fileSize+""
            });
            this.close();
        }
    }

    private void openStreams() {
        try {
            inputStream = connection.openInputStream();
            streamsClosed = false;
            inputStream.skip(startOffset);

            limitedStream = new LimitedInputStream(inputStream, Math.min(RecordStore.copyBufferSize,
                                                                    (int)fileSize - startOffset));

            dataStream = new DataInputStream(limitedStream);
            // The count is read only when 4 bytes are available; otherwise numRecords stays 0.
            if(hasCountHeader && fileSize >= startOffset + 4) {
            	numRecords = dataStream.readInt();
            	readPos = startOffset + 4;
            } else {
                readPos = startOffset;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public final void closeStreams() {
        if (!streamsClosed) {
            AppUtils.closeInput(dataStream);
            dataStream = null;
            AppUtils.closeInput(limitedStream);
            limitedStream = null;
            AppUtils.closeInput(inputStream);
            inputStream = null;

            streamsClosed = true;
        }
    }

    public final boolean isOpen() {
        return dataStream != null;
    }

    /**
     * Driven by file position, not by the count header. Inactive records still make this true.
     */
    public final boolean hasNext() {
        return readPos < fileSize;
    }

    public final byte[] readRecord() {
        try {
            try {
                // Returns null for an inactive record, a zero-length record, or a truncated tail.
                lastRecordStart = readPos;
                boolean active = dataStream.readBoolean();
                int recordLength = dataStream.readInt();
                // 5 bytes: the active byte plus the 4-byte length.
                readPos += RecordStore.recordHeaderSize;

                if(active && recordLength > 0) {
                    byte[] rawRecord = new byte[recordLength];
                    dataStream.readFully(rawRecord);
                    readPos += recordLength;
                    return rawRecord;
                } else if(!active && recordLength > 0) {
                	dataStream.skip(recordLength);
                    readPos += recordLength;
                }

                return null;
            } catch (EOFException eofe) {
                AppUtils.logEntry(3378259187992050011L, new Object[] {eofe+""});
                if (connection != null && connection.exists() && connection.canWrite()) {
                    // Cuts off a partly written last record. readPos is then at or past the new
                    // size, so hasNext ends any loop.
                    connection.truncate(lastRecordStart);
                    fileSize= connection.fileSize();

                    AppUtils.logEntry(-2462591216555319496L, new Object[] {
                         fileSize+"", readPos+""
                    });
                } else {
                    // When the file cannot be written, the read position jumps to the end so loops
                    // stop and the file is left unchanged.
                    readPos = (int)fileSize;
                }
            }

            return null;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Consumes the stream and counts only active records with data. Call reset before reading
     * again.
     */
    public final synchronized int countRecords() {
        int count = 0;
        while (hasNext()) {
            if(readRecord() != null)
                count++;
        }
        return count;
    }

    /**
     * Reopens from startOffset and reads the count header again.
     */
    public final void reset() {
        this.closeStreams();
        if(startOffset < fileSize) {
            this.openStreams();
        }
    }

    /**
     * The closed flag makes repeated calls do nothing. The connection is null afterwards.
     */
    public final void close() {
        if (!closed) {
            this.closeStreams();
            AppUtils.closeConnection(this.connection);
            connection = null;
            closed = true;

            readPos = 0;
            fileSize = numRecords = 0;
        }
    }

	static int getStartOffset(RecordFile file) {
		return file.startOffset;
	}

    /* rethrows checked exceptions without declaring them */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original checked exception is thrown unchanged while the
        // method declares none. The RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}
