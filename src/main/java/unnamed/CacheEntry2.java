package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CacheEntry2 {
   public Object value;
   public byte[] primary;
   public byte[] secondary;
   public byte format;

   public final Object resolve(CdbValueCodec merger) {
      if (this.secondary != null) {
         this.setValue(merger.deserialize(this.secondary));
      }

      return this.value;
   }

   public final void setValue(Object value) {
      this.value = value;
      this.secondary = null;
   }

   public final boolean needsResolve() {
      return this.format != 0 && this.format != 2;
   }

   private boolean isValid() {
      return this.format >= 0 && this.format <= 3 ? this.primary != null && this.primary.length != 0 && (this.format == 0 || this.secondary != null) : false;
   }

   public final int writeTo(DataOutputStream output) throws IOException {
      if (this.isValid()) {
         int length = 5 + this.primary.length;
         if (this.format != 0) {
            length += 8 + this.secondary.length;
         }

         CdbIndex.writeInt(output, length);
         output.writeByte(this.format);
         CdbIndex.writeInt(output, this.primary.length);
         output.write(this.primary);
         if (this.format != 0) {
            output.write(new byte[4]);
            CdbIndex.writeInt(output, this.secondary.length);
            output.write(this.secondary);
         }

         return length;
      } else {
         CdbIndex.writeInt(output, 0);
         return 0;
      }
   }

   public static CacheEntry2 readFrom(DataInputStream input, int version, int length) throws IOException {
      if (version > 0 && version <= 1) {
         if (length >= 0 && length <= 10240) {
            if (length == 0) {
               CacheEntry2 empty = new CacheEntry2();
               empty.format = 0;
               empty.primary = new byte[0];
               return empty;
            } else {
               byte format;
               if ((format = input.readByte()) >= 0 && format <= 3) {
                  CacheEntry2 entry;
                  (entry = new CacheEntry2()).format = format;
                  int primaryLength = CdbIndex.readInt(input);

                  try {
                     if (primaryLength >= 0 && primaryLength <= length) {
                        entry.primary = new byte[primaryLength];
                     } else {
                        throw new IllegalArgumentException();
                     }
                  } catch (Throwable e) {
                     AppUtils.logEntry(4852108243131749840L, new Object[]{String.valueOf(primaryLength), String.valueOf(length), String.valueOf(format), e});
                     return null;
                  }

                  input.readFully(entry.primary);

                  // each following block: 4 skipped bytes, a length and the secondary data
                  int consumed;
                  int secondaryLength;
                  for(consumed = primaryLength + 5; consumed < length; consumed += secondaryLength) {
                     AppUtils.skipFully(input, 4L);
                     secondaryLength = CdbIndex.readInt(input);
                     consumed += 8;

                     try {
                        if (secondaryLength >= 0 && secondaryLength <= length) {
                           entry.secondary = new byte[secondaryLength];
                        } else {
                           throw new IllegalArgumentException();
                        }
                     } catch (Throwable e) {
                        AppUtils.logEntry(4701043522574069667L, new Object[]{String.valueOf(primaryLength), String.valueOf(length), String.valueOf(format), String.valueOf(primaryLength), e});
                        return null;
                     }

                     input.readFully(entry.secondary);
                  }

                  if (consumed != length) {
                     AppUtils.logEntry(8788436998915894950L, new Object[]{String.valueOf(length), String.valueOf(consumed)});
                  }

                  return entry;
               } else {
                  AppUtils.logEntry(8850977185653889856L, new Object[]{String.valueOf(format), String.valueOf(length)});
                  return null;
               }
            }
         } else {
            AppUtils.logEntry(7458110465414683342L, new Object[]{String.valueOf(length)});
            return null;
         }
      } else {
         AppUtils.logEntry(7204701249079901986L, new Object[]{String.valueOf(version), String.valueOf(length)});
         return null;
      }
   }
}
