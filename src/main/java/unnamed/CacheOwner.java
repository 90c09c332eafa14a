package unnamed;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Ties the cache entries of {@link ImageSprite}s to an owning object, which is
 * held only weakly.
 */
public final class CacheOwner {

  /** Used in {@link #toString}. */
  private String label;
  /**
   * Weak reference to the owning object. Weakly held so the reference does
   * not keep the owner alive.
   */
  private WeakReference ref;

  /**
   * Cache entries registered for this owner. Public so callers can
   * iterate directly without an accessor.
   */
  public final Vector entries;

  /**
   * Creates a new CacheOwner for {@code owner}, remembering the owner's
   * string form at creation time.
   */
  public CacheOwner(Object owner) {
    entries = new Vector();

    this.ref = new WeakReference(owner);
    // Captured now because once the owner is collected, toString has only this text left; a null
    // owner gives "null".
    this.label = owner + "";
  }

  /**
   * Uses the owner's {@code toString()} if it's still alive. Falls
   * back to the remembered label once the owner has been collected.
   */
  public final String toString() {
    // Read once into a local so the null check and the use see the same object even if collection
    // happens in between.
    Object target = ref.get();

    if (target != null) {
      return target + "";
    }
    return label;
  }
}
