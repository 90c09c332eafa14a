package unnamed;

import java.io.OutputStream;

final class DigestingSink implements StreamWriteListener {
   private long written;
   private final long[] skipRanges;
   private final long limit;
   private final Digest3 digest;

   DigestingSink(long[] skipRanges, long limit, Digest3 digest) {
      this.skipRanges = skipRanges;
      this.limit = limit;
      this.digest = digest;
      this.written = 0L;
   }

   public final void write(OutputStream out, byte[] data, int offset, int length) {
      if(this.skipRanges != null && this.written > this.limit) {
         for(int i = 2; i < this.skipRanges.length; i += 2) {
            if(this.written == this.skipRanges[i]) {
               // the gap between two ranges is hashed as zero bytes
               long gap = this.skipRanges[i] - this.skipRanges[i - 1];
               byte[] zeros = new byte[1024];

               for(; gap > 0L; gap -= 1024L) {
                  int part = (int)Math.min(gap, 1024L);
                  this.digest.update(zeros, 0, part);
               }
            }
         }
      }

      this.written += (long)length;
      this.digest.update(data, 0, length);
   }

   public final boolean isCancelled() {
      return false;
   }
}
