/*
 * Encodes written bytes in HTTP/1.1 chunked transfer coding on top of another stream. Data
 * collects in one buffer with room for the hex size line in front and the CRLF behind, so each
 * chunk goes out in a single write to the wrapped stream. finish() sends any pending data and then
 * the zero-size last chunk. close() calls finish() if the stream is still open, then closes the
 * wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class ChunkedOutputStream extends OutputStream {
   private final byte[] crlf = new byte[]{(byte)13, (byte)10};
   private OutputStream stream;
   private boolean closed = false;
   private byte[] buffer;
   private final int headerLength;
   private final int chunkSize;
   private int count;

   public ChunkedOutputStream(OutputStream stream, int chunkSize) {
      this.stream = stream;
      // room for the hex length and CRLF in front of the data
      int headerLength = Integer.toHexString(chunkSize).length() + 2;
      // For chunkSize 4096, the hex size "1000" gives headerLength 6, so the buffer holds 6 + 4096
      // + 2 = 4104 bytes.
      this.buffer = new byte[headerLength + chunkSize + 2];
      this.headerLength = headerLength;
      this.chunkSize = chunkSize;
   }

   private OutputStream openStream() throws IOException {
      OutputStream out;
      if((out = this.stream) != null && !this.closed) {
         return out;
      } else {
         throw new IOException("closed");
      }
   }

   private byte[] openBuffer() throws IOException {
      byte[] data;
      if((data = this.buffer) != null && !this.closed) {
         return data;
      } else {
         throw new IOException("closed");
      }
   }

   public final void write(int value) throws IOException {
      byte[] data = this.openBuffer();
      // A full buffer is sent before the new byte is stored, so a chunk never exceeds chunkSize.
      if(this.count == this.chunkSize) {
         this.writeChunk(false);
      }

      data[this.headerLength + this.count] = (byte)value;
      ++this.count;
   }

   public final void write(byte[] bytes) throws IOException {
      this.write(bytes, 0, bytes.length);
   }

   public final void write(byte[] bytes, int offset, int length) throws IOException {
      byte[] data = this.openBuffer();

      while(length > 0) {
         int part = Math.min(length, this.chunkSize - this.count);
         System.arraycopy(bytes, offset, data, this.headerLength + this.count, part);
         this.count += part;
         offset += part;
         length -= part;
         // A chunk is sent after each copied part, so every call with data emits at least one
         // chunk, even when it holds far fewer than chunkSize bytes.
         this.writeChunk(false);
      }

   }

   public final void flush() throws IOException {
      this.writeChunk(false);
      this.openStream().flush();
   }

   public final void finish() throws IOException {
      this.writeChunk(false);

      try {
         this.writeChunk(true);
         this.openStream().flush();
      } finally {
         this.closed = true;
      }
   }

   public final void close() throws IOException {
      OutputStream out = this.stream;
      try {
         if(out != null && !this.closed) {
            this.finish();
         }
      } catch (IOException e) {
         AppUtils.logEntry(6668981398282412118L, new Object[]{e});
         return;
      } finally {
         this.buffer = null;
         this.count = 0;
         this.stream = null;
         if(out != null) {
            out.close();
         }

      }

   }

   private void writeChunk(boolean last) throws IOException {
      byte[] data;
      // An empty buffer sends nothing unless this is the last chunk, which becomes the terminator
      // "0" CRLF CRLF.
      if((data = this.openBuffer()) == null || this.count == 0 && !last) {
         return;
      }

      byte[] header = AppUtils.encodeUtf8((new StringBuffer()).append(Integer.toHexString(this.count)).append("\r\n").toString(), false);
      byte[] trailer = this.crlf;
      // The header is right-aligned against the data. With headerLength 6 and count 255, the
      // header "ff" CRLF is 4 bytes and starts at 6 - 4 = 2, and the write covers 4 + 255 + 2 =
      // 261 bytes.
      int offset = this.headerLength - header.length;
      int length = header.length + this.count + trailer.length;
      System.arraycopy(header, 0, data, offset, header.length);
      System.arraycopy(trailer, 0, data, offset + length - trailer.length, trailer.length);
      this.openStream().write(data, offset, length);
      this.count = 0;
   }
}
