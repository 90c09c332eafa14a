/*
 * Walks the record index from a start position and gathers CachedRecord objects. It reuses records
 * already held in the caller's Vector and reads the rest from the index file through the cache.
 * The file is opened only when a record must actually be read, and once open its stream is kept
 * aligned with the current position. Loaded records are written back into the Vector, and a filter
 * decides which positions count toward the requested total.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public final class EntryLoader {
  /**
   * Returns how many positions passed the filter, which is count unless the index ends first; a
   * count of zero or less returns 0 without touching the file. Example: startIndex 3 and count 2
   * with an empty Vector opens the file, skips 96 bytes and reads positions 3 and 4, unless the
   * filter rejects one of them.
   */
  public static int loadEntries(int startIndex, int count, Vector out, EntryFilter filter, Cache cache) {
    try {
      FileConnection fileConn = null;
      InputStream rawIn = null;
      DataInputStream di = null;
      boolean seeked = false;
      int loaded = 0;

      try {
        loaded = 0;

        while (loaded < count) {
          CachedRecord entry = null;
          // A slot is reused only when it already holds a CachedRecord; null slots and other
          // objects are reloaded.
          if (out != null && startIndex < out.size()) {
            Object rawItem = out.elementAt(startIndex);
            if (rawItem != null && rawItem instanceof CachedRecord) {
              entry = (CachedRecord) rawItem;
              // Once open, the stream sits at the start of the current record, so a reused slot
              // must still consume its 32 bytes to keep the next read aligned. Before opening no
              // skip is needed, because the first open seeks straight to startIndex.
              if (seeked) {
                AppUtils.skipFully((InputStream) di, 32L);
              }
            }
          }

          if (entry == null) {
            try {
              if (!seeked) {
                fileConn = AppUtils.openFileConnection(CachedRecord.INDEX_PATH, 1);
                // A missing index file raises MissingFileException, which leaves through the outer
                // rethrow.
                if (!fileConn.exists()) {
                  throw new MissingFileException(CachedRecord.INDEX_PATH);
                }

                rawIn = fileConn.openInputStream();
                di = new DataInputStream(rawIn);
                // index records are 32 bytes each
                AppUtils.skipFully((InputStream) di, (long)(32 * startIndex));
                seeked = true;
              }

              ItemWriter rr = ItemWriter.read(di);

              try {
                if (false) {
                  throw (IOException) null;
                }
                // The record comes from the cache by the uid read from the index; a null result is
                // still stored and passed to the filter.
                entry = cache.getRecord(rr.uid);
              } catch (IOException ex) {
                Object[] args = new Object[2];

                args[0] = new StringBuffer().append(rr.uid).toString();
                args[1] = new StringBuffer().append(ex).toString();
                AppUtils.logEntry(8772015512210794200L, args);
                throw ex;
              }
            } catch (EOFException ex) {
              // Reaching the end of the index stops the walk early, so the result can be smaller
              // than count.
              break;
            }

            if (out != null) {
              if (out.size() <= startIndex) {
                // Grows the Vector with null slots so that setElementAt at startIndex is valid.
                out.setSize(startIndex + 1);
              }

              out.setElementAt(entry, startIndex);
            }
          }

          boolean accept = filter == null || filter.accept(startIndex, entry);
          if (accept) {
            loaded++;
          }

          // Advances whether or not the filter accepted the record, so rejected positions are
          // skipped rather than retried.
          startIndex++;
        }

        return loaded;
      } finally {
        // Closes in reverse order of opening; these calls also run when the file was never opened
        // and all three are still null.
        AppUtils.closeInput(di);
        AppUtils.closeInput(rawIn);
        AppUtils.closeConnection(fileConn);
      }
    } catch (Throwable t) {
      // Checked exceptions such as IOException leave unwrapped even though the method declares
      // none.
      throw sneakyThrow(t);
    }
  }

  // rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
