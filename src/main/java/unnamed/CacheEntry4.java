package unnamed;

import java.util.Vector;

/**
 * Cache entry that holds the loaded data of an {@link ImageSprite} together with
 * weak references to the {@link CacheOwner}s registered for it.
 */
public final class CacheEntry4 {

  /**
   * The sprite that owns this entry.
   *
   * <p>Stored as a final reference so the entry can always report which sprite
   * it belongs to in {@link #toString()}.
   */
  private final ImageSprite asset;

  /**
   * Cached data for this entry.
   *
   * <p>A {@code short[]} for load modes 1 and 2, an image for load mode 0 and
   * an image array for animated sprites.
   */
  private Object pixels;

  /**
   * Weak references to the owners registered via {@link ImageSprite#addOwner}.
   */
  private Vector owners;

  /**
   * Creates a new entry for the given sprite.
   */
  public CacheEntry4(ImageSprite sprite) {
    this.asset = sprite;
    this.pixels = null;
    // Holds WeakReferences to CacheOwners. ImageSprite.addOwner adds them and skips duplicates,
    // and it drops cleared ones when it walks the list.
    this.owners = new Vector(1);
  }

  /**
   * Returns a debug string of the form
   * {@code <default toString>[path="...",dims=(W,H)]}.
   */
  public final String toString() {
    // Reads the sprite's size fields without loading anything, so the dims show 0 until a load or
    // setSize has run.
    return super.toString()
            + "[path=\"" + this.asset.path
            + "\",dims=(" + ImageSprite.widthOf(this.asset) + ','
            + ImageSprite.heightOf(this.asset) + ")]";
  }

  /**
   * Stores {@code data} as this entry's cached data and returns it.
   */
  static Object setPixels(CacheEntry4 entry, Object data) {
    // Passing null drops the cached data, so the next load rebuilds it; setSize relies on this.
    entry.pixels = data;
    return data;
  }

  /**
   * Returns this entry's cached data.
   */
  static Object getPixels(CacheEntry4 entry) {
    return entry.pixels;
  }

  /**
   * Returns the {@link ImageSprite} this entry belongs to.
   */
  static ImageSprite getAsset(CacheEntry4 entry) {
    return entry.asset;
  }

  /**
   * Returns this entry's owner list.
   */
  static Vector getOwners(CacheEntry4 entry) {
    return entry.owners;
  }
}
