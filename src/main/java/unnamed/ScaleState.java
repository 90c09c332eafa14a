/*
 * Carries the progress of ScaleTask.scaleFile between calls: limits, the request object, the
 * current quality, and flags recording which fallback steps have run. output holds the byte
 * returned by the latest request.
 */
package unnamed;

public final class ScaleState {
   public Defaults request;
   public String path;
   public long maxSize;
   public int targetWidth;
   public int targetHeight;
   private boolean halved = false;
   private int quality;
   private boolean scaled = false;
   public byte output;

   static boolean isHalved(ScaleState state) {
      return state.halved;
   }

   static int getQuality(ScaleState state) {
      return state.quality;
   }

   static boolean isScaled(ScaleState state) {
      return state.scaled;
   }

   /**
    * Sets the flag to true whatever the argument is.
    */
   static boolean markScaled(ScaleState state, boolean flag) {
      state.scaled = true;
      return true;
   }

   static int setQuality(ScaleState state, int quality) {
      state.quality = quality;
      return quality;
   }

   static boolean markHalved(ScaleState state, boolean flag) {
      state.halved = true;
      return true;
   }
}
