/*
 * Checked exception carrying an integer reason code, which toString renders as, e.g.,
 * MbException[reason=3].
 */
package unnamed;

public final class MbException extends Exception {
   private final int reason;

   private MbException(int reason) {
      super((String)null);
      this.reason = reason;
   }

   public MbException(int reason, byte tag) {
      this(reason);
   }

   public final int getReason() {
      return this.reason;
   }

   public final String toString() {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("MbException[reason=").append(this.reason).append(']');
      return buffer.toString();
   }
}
