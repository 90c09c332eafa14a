/*
 * Wraps an input stream with a 100-byte read-ahead buffer. Reads are served from the buffer, and
 * the buffer is refilled from the wrapped stream only once it is used up. bufUsed points to the
 * next unread byte and bufLen counts the valid bytes; when the two are equal the buffer is empty,
 * and at end of stream both are set to -1. Marking is not supported.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper around another input stream to enable buffered ahead read.
 */
public final class ReadAheadInputStream extends InputStream {
  private InputStream in;
  private byte[] buf;
  private int bufLen;
  private int bufUsed;

  // The read-ahead buffer holds 100 bytes; the int argument is ignored.
  public ReadAheadInputStream(InputStream in, int j) {
    buf = new byte[100];
    this.in = in;
    bufLen = 0;
    bufUsed = 0;
  }

  public final int available() throws IOException {
    // When the buffer is empty the wrapped stream answers; otherwise only the bytes still buffered
    // are reported.
    if (bufUsed == bufLen) {
      return in.available();
    }
    return bufLen - bufUsed;
  }

  public final void close() throws IOException {
    in.close();
  }

  public final boolean markSupported() {
    return false;
  }

  public final synchronized void mark(int readLimit) {
  }

  public final synchronized void reset() throws IOException {
    throw new IOException("Marking not supported");
  }

  public final long skip(long n) throws IOException {
    return super.skip(n);
  }

  public final int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }

  public final int read(byte[] buffer, int offset, int length) throws IOException {
    int requested = length;
    // Copies until the request is met or the wrapped stream ends. It returns -1 only if nothing
    // was copied, and otherwise the count copied so far.
    while (length > 0) {
      if (bufUsed == bufLen && !fillBuffer()) {
        if (requested == length) {
          return -1;
        }
        break;
      }
      int count = bufLen - bufUsed;
      // Example: with 30 bytes buffered and a request for 50, the first pass copies 30, then a
      // refill supplies the other 20.
      if (length <= count) {
        count = length;
      }
      System.arraycopy(buf, bufUsed, buffer, offset, count);
      bufUsed += count;
      length -= count;
      offset += count;
    }
    return requested - length;
  }

  public final int read() throws IOException {
    if (bufUsed == bufLen && !fillBuffer()) {
      return -1;
    } else {
      return buf[bufUsed++] & 0xFF;
    }
  }

  private final boolean fillBuffer() throws IOException {
    bufLen = in.read(buf);
    // Setting both counters to -1 keeps them equal, so each later read sees an empty buffer and
    // asks the wrapped stream again.
    if (bufLen == -1) {
      bufUsed = bufLen;
      return false;
    } else {
      bufUsed = 0;
      return true;
    }
  }

}
