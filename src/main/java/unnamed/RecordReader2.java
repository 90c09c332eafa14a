package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.io.file.FileConnection;

public final class RecordReader2 {
   private final Journal source;
   private int offset;
   private boolean done;
   private short index;
   private short lastIndex;
   private int memoryUsed;
   private int memoryLimit;
   private long end;
   private BufferedReadStream segments;
   private DataInputStream input;
   private FileConnection file;
   private boolean keepOpen;
   Hashtable seen;

   public RecordReader2(Journal source, int offset, boolean keepOpen, int memoryLimit) {
      this.done = false;
      this.index = 0;
      this.memoryUsed = 0;
      this.lastIndex = -1;
      this.file = null;
      this.segments = null;
      this.input = null;
      this.seen = new Hashtable();
      this.source = source;
      this.offset = offset;
      this.end = Journal.getPrimaryLength(source);
      this.keepOpen = keepOpen;
      this.memoryLimit = memoryLimit;
   }

   public final synchronized boolean hasMoreElements() {
      if (!this.isAtEnd() && !this.isAfterLast(this.index)) {
         return true;
      } else {
         this.closeStreams();
         return false;
      }
   }

   public final synchronized int getOffset() {
      return this.offset;
   }

   private synchronized void restart() {
      this.offset = Journal.getPrimaryLength(this.source);
      this.closeStreams();
   }

   public final synchronized boolean isAtEnd() {
      return this.offset >= this.end;
   }

   private synchronized void closeStreams() {
      AppUtils.closeInput(this.input);
      AppUtils.closeInput(this.segments);
      AppUtils.closeConnection(this.file);
      this.input = null;
      this.segments = null;
      this.file = null;
   }

   // Remembers per key the last accepted position and the highest position seen;
   // returns -1 when the entry at this position is to be skipped.
   private short track(CacheEntry2 entry, short position) {
      if (entry == null) {
         return -1;
      } else {
         ByteArrayKey key = new ByteArrayKey(entry.primary);
         short[] positions;
         if ((positions = (short[])this.seen.get(key)) == null) {
            positions = new short[]{-1, 0};
            this.seen.put(key, positions);
            this.memoryUsed += 32 + entry.primary.length;
         }

         if (position == positions[0]) {
            return positions[1];
         } else if (position <= positions[0]) {
            return -1;
         } else {
            if (position > positions[1]) {
               positions[1] = position;
            }

            if (positions[0] != -1 && entry.format != 2 && entry.format != 0) {
               return -1;
            } else {
               positions[0] = position;
               return positions[1];
            }
         }
      }
   }

   public final boolean isMemoryFull() {
      return this.memoryLimit > 0 && this.memoryUsed >= this.memoryLimit;
   }

   private boolean isAfterLast(short position) {
      return position > this.lastIndex && this.lastIndex != -1;
   }

   public final synchronized CacheEntry2 readNext() {
      try {
         if (!Checks.check(-3242972050830804916L, new Object[]{String.valueOf(Journal.getName(this.source))}, this.hasMoreElements())) {
            throw new NoSuchElementException();
         }

         if (this.segments == null) {
            if (this.file != null) {
               this.segments = new BufferedReadStream(256, this.file, Journal.getCodec(this.source));
            } else {
               this.segments = new BufferedReadStream(256, Journal.getPathOf(this.source), Journal.getCodec(this.source));
            }

            this.input = new DataInputStream(this.segments);
            AppUtils.skipFully((InputStream)this.input, (long)this.offset);
         }

         if (this.input == null) {
            this.input = new DataInputStream(this.segments);
            AppUtils.skipFully((InputStream)this.input, (long)this.offset);
         }

         CacheEntry2 entry = null;
         short lastTracked = -1;

         int recordId;
         do {
            byte version = this.input.readByte();
            recordId = CdbIndex.readInt(this.input);
            int length;
            // marker records only carry a fixed-size body that is skipped
            if ((length = CdbIndex.readInt(this.input)) == 1396929584) {
               length = Journal.markerLength;
               AppUtils.skipFully((InputStream)this.input, (long)length);
            } else {
               entry = CacheEntry2.readFrom(this.input, version, length);
               if ((lastTracked = this.track(entry, this.index++)) < 0) {
                  entry = null;
               }
            }

            this.offset += length + 9;
         } while(entry == null && this.hasMoreElements());

         if (entry != null) {
            CacheEntry2 pending = null;
            int position = this.offset;
            short current = this.index;

            // read ahead and merge the later records with the same id
            while(position < this.end && (!this.done || current <= lastTracked)) {
               byte version = this.input.readByte();
               int id = CdbIndex.readInt(this.input);
               int length;
               if ((length = CdbIndex.readInt(this.input)) == 1396929584) {
                  int markerLength = Journal.markerLength;
                  AppUtils.skipFully((InputStream)this.input, (long)markerLength);
                  position += markerLength + 9;
                  continue;
               }

               if (id == recordId) {
                  CacheEntry2 next;
                  if ((next = CacheEntry2.readFrom(this.input, version, length)) == null) {
                     AppUtils.logEntry(5684187283653729979L, new Object[]{String.valueOf(Journal.getName(this.source)), String.valueOf(position), String.valueOf(this.end)});
                     this.end = (long)position;
                     break;
                  }

                  if (!this.done) {
                     this.track(next, current);
                  }

                  if (entry == null || !AppUtils.bytesDiffer(entry.primary, next.primary)) {
                     if (pending == null && entry != null) {
                        if (next.format != entry.format && (entry.format == 2 || entry.format == 0)) {
                           pending = null;
                        } else {
                           pending = entry;
                        }
                     }

                     CacheEntry2 combined;
                     if ((combined = this.source.combine(pending, next)).format != 3 && combined.format != 1) {
                        if (pending != entry) {
                           combined = this.source.combine(entry, combined);
                        }

                        entry = combined;
                        pending = null;
                     } else {
                        pending = combined;
                     }
                  }
               } else if (!this.done) {
                  this.track(CacheEntry2.readFrom(this.input, version, length), current);
                  if (this.isMemoryFull()) {
                     this.done = true;
                     lastTracked = current;
                     this.lastIndex = current;
                  }
               } else {
                  AppUtils.skipFully((InputStream)this.input, (long)length);
               }

               position += length + 9;
               ++current;
            }

            if (pending != entry) {
               entry = this.source.combine(entry, pending);
            }

            this.done = true;
            if (this.keepOpen && this.offset != position && this.offset < this.end) {
               AppUtils.closeInput(this.input);
               AppUtils.closeInput(this.segments);
               if (this.file != null) {
                  this.segments = new BufferedReadStream(256, this.file, Journal.getCodec(this.source));
               } else {
                  this.segments = new BufferedReadStream(256, Journal.getPathOf(this.source), Journal.getCodec(this.source));
               }

               this.input = new DataInputStream(this.segments);
               AppUtils.skipFully((InputStream)this.input, (long)this.offset);
            }
         }

         return this.source.materialize(entry);
      } catch (IOException e) {
         this.restart();
         AppUtils.logEntry(-952217073403558471L, new Object[]{String.valueOf(Journal.getName(this.source)), e});
         return null;
      } finally {
         if (!this.keepOpen) {
            this.closeStreams();
         }

      }
   }
}
