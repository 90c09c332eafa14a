/*
 * Produces PNG file bytes as an InputStream by emitting fixed signature, header and chunk tables
 * around caller-supplied data blocks, one stage at a time. reset rewinds to the signature. read
 * drains the pending stream and calls advanceChunk to load the next stage when it runs dry. A
 * running checksum is extended by each block's supplied value through CrcCombiner and written into
 * the closing data chunk, so blocks must stream in order after a reset. readAll sizes a buffer
 * with getSize and fills it in one pass.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

// Streams a PNG assembled from stored deflate data, patching the IHDR height and the checksums.
public final class PngStream extends InputStream {
    private final byte[] readBuffer;
    private final byte[][] rows;
    private final int[] rowOffsets;
    private final int width;
    private final int height;
    private final int bitDepth;
    private final int colorType;
    private final int rowBytes;
    private int chunkIndex;
    private int rowIndex;
    private ByteArrayInputStream pending;
    private final Checksum checksum;
    private static byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] IHDR_CHUNK = new byte[]{0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, (byte)16, 0, 0, 0, (byte)17, 8, 6, 0, 0, 0, (byte)-44, (byte)-81, 44, (byte)-60};
    private static byte[] IDAT_CHUNK = new byte[]{0, 0, 0, 2, 73, 68, 65, 84, 40, (byte)-49, 42, 125, (byte)-52, 49};
    private static byte[] IDAT_EMPTY_CHUNK = new byte[]{0, 0, 0, 6, 73, 68, 65, 84, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static byte[] IEND_CHUNK = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, (byte)-82, 66, 96, (byte)-126};

    public PngStream(byte[] data, int expectedCrc) {
        this(new byte[][]{data}, new int[]{expectedCrc});
    }

    /**
     * Each entry of rows is one block, and the matching entry of offsets is that block's checksum
     * value.
     */
    public PngStream(byte[][] rows, int[] offsets) {
        this(rows, offsets, 16, 17, 8, 6);
    }

    private PngStream(byte[][] rows, int[] offsets, int width, int height, int bitDepth, int colorType) {
        this.readBuffer = new byte[1];
        this.checksum = new Checksum();
        this.rows = rows;
        this.rowOffsets = offsets;
        this.width = 16;
        this.height = 17;
        this.bitDepth = 8;
        this.colorType = 6;
        int channels;
        switch (this.colorType) {
            case 0:
            case 3:
                channels = 1;
                break;
            case 2:
                channels = 3;
                break;
            case 4:
                channels = 2;
                break;
            case 6:
                channels = 4;
                break;
            default:
                Checks.check(-4492047428043460188L, new Object[]{new StringBuffer().append(this.colorType).toString()}, false);
                throw null;
        }
        // Bytes per scanline are one filter byte plus the pixel bits rounded up. For 16 wide, 4
        // channels and 8 bits that is 1 + 519/8 = 65.
        this.rowBytes = 1 + (this.width * channels * this.bitDepth + 7) / 8;
        this.reset();
    }

    private int getSize() {
        int dataLen = 0;
        for (int row = 0; row < this.rows.length; ++row) {
            dataLen += this.rows[row].length;
        }
        // The patched header copy is as long as its table, so summing the table lengths gives the
        // exact stream size.
        return PNG_SIGNATURE.length + IHDR_CHUNK.length + IDAT_CHUNK.length + dataLen + IDAT_EMPTY_CHUNK.length + IEND_CHUNK.length;
    }

    public final void reset() {
        this.chunkIndex = 0;
        this.rowIndex = 0;
        this.pending = null;
        this.checksum.reset();
        this.advanceChunk();
    }

    /**
     * Rewinds first, so earlier partial reads cannot shorten the result. A byte count other than
     * the buffer length fails the check.
     */
    public final byte[] readAll() {
        this.reset();
        int byteCount;
        byte[] buffer = new byte[this.getSize()];
        try {
            byteCount = AppUtils.readInto(this, buffer);
        } catch (Throwable t) {
            Checks.throwFailure(1903930828720670248L, new Object[]{new StringBuffer().append(t).toString()}, t);
            throw null;
        }
        Checks.check(8997000684970873578L, new Object[]{new StringBuffer().append(buffer.length).toString(), new StringBuffer().append(byteCount).toString()}, byteCount == buffer.length);
        return buffer;
    }

    // Moves to the next chunk; the data step repeats once per stored block.
    private boolean advanceChunk() {
        boolean crcChanged = false;
        boolean hasData = false;
        long dataCrc = 0L;
        long dataLen = 0L;
        switch (this.chunkIndex) {
            case 4:
                // rowIndex advances before the stage is picked, so entering from stage 3 starts at
                // block 0, and passing the last block leads to stage 5.
                if (++this.rowIndex >= this.rows.length) {
                    ++this.chunkIndex;
                }
                break;
            default:
                ++this.chunkIndex;
                break;
        }
        byte[] chunk;
        switch (this.chunkIndex) {
            case 1:
                chunk = PNG_SIGNATURE;
                break;
            case 2: {
                int count = this.rows.length;
                chunk = IHDR_CHUNK;
                // With more than one block, the header is copied and height times the block count
                // is written at byte 12. For example, 3 blocks give 51 rows.
                if (count != 1) {
                    chunk = new byte[IHDR_CHUNK.length];
                    System.arraycopy(IHDR_CHUNK, 0, chunk, 0, IHDR_CHUNK.length);
                    AppUtils.writeInt(chunk, this.height * count, 12);
                    crcChanged = true;
                }
                break;
            }
            case 3:
                chunk = IDAT_CHUNK;
                break;
            case 4:
                chunk = this.rows[this.rowIndex];
                dataCrc = this.rowOffsets[this.rowIndex] & 0xFFFFFFFFL;
                // Each block covers rowBytes times height uncompressed bytes (65 × 17 = 1105), the
                // length over which CrcCombiner joins the block's value.
                dataLen = this.rowBytes * this.height;
                hasData = true;
                break;
            case 5:
                chunk = new byte[IDAT_EMPTY_CHUNK.length];
                System.arraycopy(IDAT_EMPTY_CHUNK, 0, chunk, 0, IDAT_EMPTY_CHUNK.length);
                // Every block's value is already combined in, so the final checksum goes 8 bytes
                // from the end, ahead of the chunk CRC.
                AppUtils.writeInt(chunk, (int)this.checksum.getValue(), chunk.length - 8);
                crcChanged = true;
                break;
            case 6:
                chunk = IEND_CHUNK;
                break;
            default:
                return false;
        }
        int length = chunk.length;
        if (hasData) {
            long crc1 = this.checksum.getValue();
            long combinedCrc = CrcCombiner.combine(crc1, dataCrc, dataLen);
            this.checksum.setValue(combinedCrc);
        }
        if (crcChanged) {
            Crc32Engine crcEngine = new Crc32Engine();
            // The chunk CRC covers the type and data, skipping the 4-byte length and the CRC slot.
            // It is recomputed because the bytes were patched.
            crcEngine.update(chunk, 4, length - 8);
            AppUtils.writeInt(chunk, (int)crcEngine.getValue(), length - 4);
        }
        this.pending = new ByteArrayInputStream(chunk);
        return true;
    }

    public final int read() {
        int bytesRead;
        if ((bytesRead = this.read(this.readBuffer, 0, 1)) != 1) {
            return -1;
        }
        return this.readBuffer[0] & 0xFF;
    }

    public final int read(byte[] out) {
        return this.read(out, 0, out.length);
    }

    public final int read(byte[] buffer, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        int bytesRead;
        // A call returns bytes from at most one chunk, so short reads are normal. -1 comes once
        // advanceChunk finds no stage after IEND.
        if ((bytesRead = this.pending.read(buffer, offset, length)) <= 0) {
            if (!this.advanceChunk()) {
                return -1;
            }
            bytesRead = this.pending.read(buffer, offset, length);
        }
        return bytesRead;
    }
}
