/*
 * Loads an image resource and caches it in a CacheEntry4 in one of four load modes, then draws it
 * as a nine-slice: fixed corner strips plus edge and centre strips repeated to fill the target
 * area, with optional Sprite transforms and Graphics anchors. Mode 0 caches a decoded Image, mode
 * 3 caches one Image per animation frame, and modes 1 and 2 cache a short[] pixel buffer read
 * through DirectGraphics. The cache entry is reachable from the sprite only through a
 * WeakReference. A new entry is pinned by strongRefToPixels until addOwner or unpinAndGet drops
 * that pin; after that it lives as long as some CacheOwner keeps it in its entries vector.
 * getImage and loadPixels fill the entry lazily and set imageWidth, imageHeight and, for ".9.png"
 * images, the insets that drawAligned uses.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.lanvedor.client.test.ContactListMidlet;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite {

  /**
   * Paths of the animation frames; getImage picks one by elapsed time and copies it into path
   * before loading.
   */
  private String[] framePaths;

  /**
   * When true and all four slices are non-empty, drawAligned skips tiling the centre and fills it
   * with the colour of the first centre pixel.
   */
  public boolean fillCenter;

  /**
   * Each inset is the size in source pixels of a fixed border strip; Integer.MAX_VALUE makes that
   * strip take the whole dimension once drawAligned clamps it with Math.min.
   */
  private int topInset;

  private int rightInset;

  private int leftInset;

  private int bottomInset;

  /**
   * Only the four-argument string constructor sets this; such an image has a one-pixel marker
   * border that getImage reads to find the insets.
   */
  private boolean isNinePatch;

  public String path;

  /**
   * Weak references to every CacheOwner registered through addOwner by any sprite; addOwner prunes
   * collected entries and dumpStats walks the rest.
   */
  private static final Vector srcs = new Vector();

  /**
   * Holds a WeakReference to this sprite's CacheEntry4, or the entry itself, in which case
   * addOwner registers nothing.
   */
  private Object cacheRef = null;

  /**
   * Pins a freshly created entry so it is not collected before an owner holds it; drawAligned
   * takes a non-null value to mean the entry still needs attaching to the current screen.
   */
  private Object strongRefToPixels = null;

  /**
   * 0 caches an Image, 1 caches RGB565 pixels plus packed alpha and draws them as ARGB, 2 caches
   * 4444 pixels, 3 caches an Image per animation frame.
   */
  private int loadMode = 0;

  private int imageWidth;

  private int imageHeight;

  /**
   * Set by setSize; getImage then scales the decoded image to imageWidth by imageHeight.
   */
  private boolean sizeOverridden = false;

  /**
   * Milliseconds per animation frame; used as a divisor, so an animated sprite needs a non-zero
   * value.
   */
  private long frameDuration;

  private long lastFrameTime;

  private int frameCount = 0;

  /**
   * Degrees added to the drawing rotation after each full pass through the frames.
   */
  private int frameRotation;

  /**
   * Mirrors the image horizontally in getImage and swaps the left and right nine-patch insets to
   * match.
   */
  private boolean swapHorizontal;

  private boolean swapVertical;

  private boolean loggingEnabled = false;

  /** If true, image bytes are read through {@link ResourceCache}. */
  private boolean useAssetStore = false;

  {
    // Runs before every constructor body, so each sprite starts with centre filling on.
    fillCenter = true;
  }

  public ImageSprite(String path) {
    this(path, false);
  }

  public ImageSprite(String path, boolean isBubbleImage) {
    this(path, isBubbleImage, false);
  }

  /**
   * The bubble flag reaches the four-argument constructor as its isHorizontal argument;
   * useAssetStore is set afterwards and only affects loadPixels.
   */
  public ImageSprite(String path, boolean isBubbleImage, boolean useAssetStore) {
    this(path, isBubbleImage, false, false);
    this.useAssetStore = useAssetStore;
  }

  /**
   * With isHorizontal false, top and left are MAX_VALUE, so the whole image is one fixed corner
   * and drawing never stretches; with true, all insets are 0 and the whole image repeats as centre
   * in both directions.
   */
  public ImageSprite(String path, boolean isHorizontal, boolean swapHorizontal, boolean swapVertical) {
    this.path = path;
    this.isNinePatch = (this.path != null && this.path.endsWith(".9.png"));
    this.topInset = (this.leftInset = (isHorizontal ? 0 : Integer.MAX_VALUE));
    this.rightInset = (this.bottomInset = 0);
    this.swapHorizontal = swapHorizontal;
    this.swapVertical = swapVertical;
  }

  /**
   * isHorizontal gives the top and bottom insets and leaves the width fixed (left MAX_VALUE)
   * unless swapAxes makes it repeat; otherwise the roles of the axes are exchanged.
   */
  public ImageSprite(String path, int inset1, int inset2, boolean isHorizontal, boolean swapAxes) {
    this.path = path;
    if (isHorizontal) {
      this.topInset = inset1;
      this.bottomInset = inset2;
      this.leftInset = (swapAxes ? 0 : Integer.MAX_VALUE);
      this.rightInset = 0;
    } else {
      this.leftInset = inset1;
      this.rightInset = inset2;
      this.topInset = (swapAxes ? 0 : Integer.MAX_VALUE);
      this.bottomInset = 0;
    }
    this.swapHorizontal = false;
    this.swapVertical = false;
  }

  public ImageSprite(String path, int top, int right, int bottom, int left) {
    this(path, top, right, bottom, left, false, false);
  }

  private ImageSprite(String path, int top, int right, int bottom, int left, boolean swapH, boolean swapV) {
    this.path = path;
    this.topInset = top;
    this.rightInset = right;
    this.bottomInset = bottom;
    this.leftInset = left;
    this.swapHorizontal = false;
    this.swapVertical = false;
  }

  /**
   * Goes through the one-argument constructor, so the first frame path decides isNinePatch; an
   * empty array throws ArrayIndexOutOfBoundsException at animFrames[0].
   */
  public ImageSprite(String[] animFrames, int frameDuration, int frameRotation) {
    this(animFrames[0]);
    this.framePaths = animFrames;
    this.frameCount = animFrames.length;
    this.frameDuration = frameDuration;
    this.frameRotation = frameRotation;
    this.loadMode = 3;
  }

  /**
   * Cached data is dropped only when the size really changes, so the next getImage decodes again
   * and scales to the new size.
   */
  public final void setSize(int width, int height) {
    CacheEntry4 entry = getEntry();
    Object cached = CacheEntry4.getPixels(entry);
    if (cached != null && (imageWidth != width || imageHeight != height)) {
      CacheEntry4.setPixels(entry, null);
    }
    imageWidth = width;
    imageHeight = height;
    sizeOverridden = true;
  }

  /**
   * Nine-patch insets are only known after the image has been decoded, so each inset getter forces
   * a load first.
   */
  public final int getLeftInset() {
    ensureDimensions();
    return this.leftInset;
  }

  public final int getRightInset() {
    ensureDimensions();
    return this.rightInset;
  }

  public final int getTopInset() {
    ensureDimensions();
    return this.topInset;
  }

  public final int getBottomInset() {
    ensureDimensions();
    return this.bottomInset;
  }

  public final void enableLogging(boolean on) {
    loggingEnabled = true;
  }

  /**
   * Entries reached through several owners are counted once thanks to visited. Each owner's
   * entries are read from index 1. A mode 0 entry counts width*height pixels, reported at four
   * bytes each (10x10 gives 100 pixels, 400 bytes); a short[] entry counts two bytes per element;
   * a mode 3 entry counts its size times frameCount. Entries with no data in modes 1 and 2 are not
   * counted.
   */
  public static void dumpStats(boolean verbose) {
    Vector visited = new Vector();
    int imageCount = 0;
    int imagePixels = 0;
    int shortCount = 0;
    int shortPixels = 0;
    int shortBytes = 0;
    StringBuffer log = new StringBuffer();
    for (int i = 0; i < srcs.size(); i++) {
      WeakReference ref = (WeakReference) srcs.elementAt(i);
      CacheOwner owner = (CacheOwner) ref.get();
      if (owner == null) {
        continue;
      }
      Vector ownerEntries = owner.entries;
      log.append(owner).append(" (holder)\n");
      for (int j = 1; j < ownerEntries.size(); j++) {
        CacheEntry4 entry = (CacheEntry4) ownerEntries.elementAt(j);
        if (verbose) {
          log.append("  ").append(entry).append("\n");
        }
        if (visited.contains(entry)) {
          continue;
        }
        visited.addElement(entry);
        ImageSprite sprite = CacheEntry4.getAsset(entry);
        if (sprite.loadMode == 0) {
          imageCount++;
          imagePixels += sprite.imageWidth * sprite.imageHeight;
          continue;
        }
        if (CacheEntry4.getPixels(entry) instanceof short[]) {
          shortCount++;
          shortBytes += ((short[]) CacheEntry4.getPixels(entry)).length << 1;
          shortPixels += sprite.imageWidth * sprite.imageHeight;
          continue;
        }
        if (sprite.loadMode == 3) {
          imageCount++;
          imagePixels += sprite.imageWidth * sprite.imageHeight * sprite.frameCount;
        }
      }
    }
    // The log text and the image count are joined into a single first argument.
    AppUtils.logRecord(-646995656612653216L,
            new Object[] { log + "" + imageCount, "" + imagePixels, "" + (imagePixels << 2), "" + shortCount, "" + shortPixels, "" + shortBytes });
  }

  /**
   * Returns this sprite's cache entry, creating a new one when the weakly held entry has been
   * collected.
   */
  private CacheEntry4 getEntry() {
    if (cacheRef instanceof CacheEntry4) {
      return (CacheEntry4) cacheRef;
    }
    // A still-live weak reference yields the same entry, so data cached earlier survives between
    // calls.
    if (cacheRef instanceof WeakReference) {
      CacheEntry4 prev = (CacheEntry4) ((WeakReference) cacheRef).get();
      if (prev != null) {
        return prev;
      }
    }
    // A new entry starts with no data, so callers reload; it stays pinned through
    // strongRefToPixels until an owner is registered or unpinAndGet runs.
    CacheEntry4 entry = new CacheEntry4(this);
    cacheRef = new WeakReference(entry);
    strongRefToPixels = entry;
    return entry;
  }

  /**
   * Registers the owner of the current {@link Screen} screen, falling back to the chat
   * session's current screen.
   */
  public final void attachToCurrentScreen() {
    Displayable2 screen = ContactListMidlet.getInstance()._display.getCurrentScreen();
    // Falls back to the chat session's current screen when the display's current screen is not a
    // Screen; if neither is one, nothing is registered and the entry stays pinned.
    if (!(screen instanceof Screen)) {
      screen = ChatSessionManager.getInstance().getCurrentScreen();
    }
    if (screen instanceof Screen) {
      addOwner(((Screen) screen).ensureCanvas());
    }
  }

  /**
   * Releases any strong reference to the cache entry and returns the entry.
   */
  public final Object unpinAndGet() {
    CacheEntry4 entry = getEntry();
    // From here on the entry survives only through the returned reference and any registered
    // owners.
    strongRefToPixels = null;
    return entry;
  }

  /**
   * Registers {@code owner} as holding this sprite's cache entry.
   *
   * <p>Drops the strong reference to the entry. Nothing is registered when the entry is held
   * directly or {@code owner} is null; duplicate owners are ignored.
   */
  public final void addOwner(CacheOwner owner) {
    CacheEntry4 entry = getEntry();
    strongRefToPixels = null;
    // An entry held directly by cacheRef is never collected, so it needs no owner.
    if (cacheRef == entry || owner == null) {
      return;
    }
    // Walks backwards so removeElementAt does not skip elements, pruning collected owners as it
    // looks for a duplicate.
    for (int i = CacheEntry4.getOwners(entry).size() - 1; i >= 0; i--) {
      Object existing = ((WeakReference) CacheEntry4.getOwners(entry).elementAt(i)).get();
      if (existing == null) {
        CacheEntry4.getOwners(entry).removeElementAt(i);
      } else if (existing == owner) {
        return;
      }
    }
    // The same WeakReference object goes into the entry's owner list and, if the owner is new,
    // into srcs.
    WeakReference wref = new WeakReference(owner);
    CacheEntry4.getOwners(entry).addElement(wref);
    // This strong reference from the owner is what keeps the entry, and its cached data, alive.
    owner.entries.addElement(entry);
    // Adds the owner to srcs at most once, pruning collected references during the scan.
    for (int i = srcs.size() - 1; i >= 0; i--) {
      CacheOwner existing = (CacheOwner) ((WeakReference) srcs.elementAt(i)).get();
      if (existing == null) {
        srcs.removeElementAt(i);
      } else if (existing == owner) {
        return;
      }
    }
    srcs.addElement(wref);
  }

  /**
   * Removes all {@link CacheOwner} registrations for this sprite's cache entry.
   */
  public final void removeOwners() {
    // Unlinks the entry from every live owner and empties its owner list; the pin in
    // strongRefToPixels is left unchanged, so an unpinned entry becomes collectable.
    CacheEntry4 entry = getEntry();
    for (int i = CacheEntry4.getOwners(entry).size() - 1; i >= 0; i--) {
      CacheOwner owner = (CacheOwner) ((WeakReference) CacheEntry4.getOwners(entry).elementAt(i)).get();
      if (owner != null) {
        owner.entries.removeElement(entry);
      }
      CacheEntry4.getOwners(entry).removeElementAt(i);
    }
  }

  public final boolean isLoaded() {
    // getEntry may create a fresh empty entry, so this is false once the old entry was collected.
    return CacheEntry4.getPixels(getEntry()) != null;
  }

  private boolean isAnimated() {
    return (this.frameCount != 0);
  }

  private long elapsedFrameTime() {
    long now = System.currentTimeMillis();
    long delta = now - this.lastFrameTime;
    // If the clock moves backwards, the base time is reset and zero is returned, so frame indexes
    // never go negative.
    if (delta < 0L) {
      this.lastFrameTime = now;
      return 0L;
    }
    return delta;
  }

  public final void setRetainPixels(int flag) {
    // After this, loadPixels keeps the 4444 buffer as is and drawAligned draws it without
    // conversion.
    loadMode = 2;
  }

  /**
   * Returns the cached short[] when present and null in modes other than 1 and 2, if the cache
   * holds another type, if path is null, or if reading or decoding fails; bytes come from
   * ResourceCache, a size-limited read when maxLoadSize is positive, or a full read.
   */
  public final short[] loadPixels(int maxLoadSize) {
    long t0 = System.currentTimeMillis();
    if (loadMode != 1 && loadMode != 2) {
      return null;
    }
    CacheEntry4 entry = getEntry();
    Object cached = CacheEntry4.getPixels(entry);
    if (cached != null) {
      if (!(cached instanceof short[])) {
        AppUtils.logEntry(-577026478770894600L, new Object[] { path + "" });
        return null;
      }
      return (short[]) cached;
    }
    if (path == null) {
      AppUtils.logEntry(-6538757540662002923L, new Object[0]);
      return null;
    }

    byte[] imageData;
    if (useAssetStore) {
      imageData = ResourceCache.getImageCache().getBytes(path);
    } else if (maxLoadSize > 0) {
      imageData = AppUtils.readResource(path, maxLoadSize, true);
    } else {
      imageData = AppUtils.readResourceBytes(path);
    }
    if (imageData == null) {
      return null;
    }

    Image image;
    try {
      image = DirectUtils.createImage(imageData, 0, imageData.length);
    } catch (Throwable e) {
      AppUtils.logEntry(8639619657091779641L, new Object[] { path + "", e });
      LicenseStore.reportException(false, "ui/load-image", e);
      return null;
    }
    try {
      int width = image.getWidth();
      int height = image.getHeight();
      int pixelCount = width * height;
      DirectGraphics dg = DirectUtils.getDirectGraphics(image.getGraphics());
      // One extra word per four pixels holds their alpha nibbles: 8 pixels need 8 + 2 = 10 words.
      short[] pixels = new short[pixelCount + (pixelCount + 3) / 4];
      // Reads 4444 ARGB first, so the alpha nibbles are available before the buffer is overwritten
      // with RGB565.
      dg.getPixels(pixels, 0, width, 0, 0, width, height, 4444);
      if (loadMode == 2) {
        CacheEntry4.setPixels(entry, pixels);
        imageWidth = width;
        imageHeight = height;
        if (loggingEnabled) {
          long t1 = System.currentTimeMillis();
          AppUtils.logDetail(70418431463564836L, new Object[] { path + "", (t1 - t0) + "" });
        }
        return pixels;
      }
      // Pack the alpha nibbles of every four pixels into one word appended after the pixel
      // data, then re-read the colour data as RGB565.
      int src = 0;
      int dst = pixelCount;
      // Each pass packs the top nibbles of four pixels into one word, first pixel highest. With 8
      // pixels the loop fills word 8 from pixels 0 to 3 and stops before the last word.
      while (dst < pixels.length - 1) {
        pixels[dst] = (short) ((pixels[src++] & 0xf000)
                | ((pixels[src++] >> 4) & 0xf00)
                | ((pixels[src++] >> 8) & 0xf0)
                | ((pixels[src++] >> 12) & 0xf));
        dst++;
      }
      pixels[dst] = 0;
      // The last word gathers the remaining pixels; for 8 pixels, src 4 to 7 give shifts 0, 4, 8
      // and 12, so their alphas land in nibbles 0xf000 down to 0xf, as in a full group.
      for (; src < pixelCount; src++) {
        pixels[dst] |= (pixels[src] & 0xf000) >> (4 - (pixelCount - src) << 2);
      }
      // Overwrites only the first pixelCount words with RGB565, leaving the packed alpha words
      // after them intact.
      dg.getPixels(pixels, 0, width, 0, 0, width, height, 565);
      CacheEntry4.setPixels(entry, pixels);
      imageWidth = width;
      imageHeight = height;
      if (loggingEnabled) {
        long t1 = System.currentTimeMillis();
        AppUtils.logEntry(-8536982031327750596L, new Object[] { path + "", (t1 - t0) + "" });
      }
      return pixels;
    } catch (IllegalArgumentException e) {
      AppUtils.logOnce(-1769145080347877641L, new Object[] { e + "" });
      return null;
    }
  }

  /**
   * Rebuilds ARGB ints from the mode 1 buffer: each RGB565 value's red, green and blue bits are
   * shifted into their bytes, and alpha comes from nibble idx % 4 of word pixelCount + idx / 4,
   * shifted to the top of the int.
   */
  private void convertPixels(short[] src, int[] dst, int offset, int stride, int left, int top, int width,
          int height) {
    int pixelCount = imageWidth * imageHeight;
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        int idx = x + left + (y + top) * imageWidth;
        int c = src[idx] & 0xffff;
        int shift = (idx % 4) << 2;
        dst[x + offset + y * stride] = ((c << 8) & 0xf10000) | ((c << 5) & 0xf300)
                | ((c << 3) & 0xf1) | ((src[pixelCount + idx / 4] << 16 + shift) & 0xf0000000);
      }
    }
  }

  /**
   * Decodes or reuses the mode 1 buffer and allocates a new full-size int array on every call,
   * which drawAligned calls on each draw.
   */
  private int[] loadArgbPixels() {
    if (loadMode != 1) {
      return null;
    }
    short[] srcPixels = loadPixels(0);
    if (srcPixels == null) {
      return null;
    }
    int[] dst = new int[imageWidth * imageHeight];
    convertPixels(srcPixels, dst, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    return dst;
  }

  public final Image getImage() {
    CacheEntry4 entry = getEntry();
    Object cached = CacheEntry4.getPixels(entry);
    if (cached == null) {
      // With nothing cached, the animation clock restarts so drawing starts at frame 0.
      this.lastFrameTime = System.currentTimeMillis();
    }
    int frameIndex = 0;
    if (isAnimated()) {
      // Frame index is whole elapsed frames modulo frameCount: 450 ms at 100 ms per frame with 3
      // frames gives 4 % 3 = 1.
      frameIndex = (int) (elapsedFrameTime() / frameDuration % frameCount);
      path = framePaths[frameIndex];
      if (cached != null) {
        if (!(cached instanceof Image[])) {
          AppUtils.logEntry(-577026478770894600L, new Object[] { path + "" });
          return null;
        }
        Image frame = ((Image[]) cached)[frameIndex];
        // A null slot means that frame was not loaded yet, so control falls through to decode it.
        if (frame != null) {
          return frame;
        }
      }
    } else if (cached != null) {
      if (!(cached instanceof Image)) {
        AppUtils.logEntry(-577026478770894600L, new Object[] { path + "" });
        return null;
      }
      return (Image) cached;
    }
    if (path == null) {
      AppUtils.logEntry(-6538757540662002923L, new Object[0]);
      return null;
    }
    try {
      if (loggingEnabled) {
        AppUtils.logEntry(8393459850124802280L, new Object[] { path + "" });
      }
      Image image;
      try {
        // IOException is rethrown to the outer handler, which logs it on its own; any other
        // failure is logged and reported here.
        image = Image.createImage(path);
      } catch (IOException e) {
        throw e;
      } catch (Throwable e) {
        AppUtils.logEntry(8639619657091779641L, new Object[] { path + "", e });
        LicenseStore.reportException(false, "ui/load-image", e);
        return null;
      }
      if (isNinePatch) {
        // Excludes the one-pixel marker border on each side.
        int width = image.getWidth() - 2;
        int height = image.getHeight() - 2;
        int[] row = new int[Math.max(width, height)];
        // Reads the top marker row from x = 1. The first pixel with non-zero alpha starts the
        // stretch run; the first clear pixel after it ends it. For width 10 with markers at 3 to
        // 6, left is 3 and right is 10 - 7 = 3. No markers gives left = width and right = 0.
        image.getRGB(row, 0, width, 1, 0, width, 1);
        this.rightInset = 0;
        this.leftInset = width;
        boolean insetFound = false;
        for (int i = 0; i < width; i++) {
          if ((row[i] & 0xff000000L) != 0L) {
            if (!insetFound) {
              this.leftInset = i;
              insetFound = true;
            }
          } else if (insetFound) {
            this.rightInset = width - i;
            break;
          }
        }
        if (swapHorizontal) {
          int swap = this.rightInset;
          this.rightInset = this.leftInset;
          this.leftInset = swap;
        }
        // Same scan down the left marker column from y = 1 gives the top and bottom insets.
        image.getRGB(row, 0, 1, 0, 1, 1, height);
        this.bottomInset = 0;
        this.topInset = height;
        insetFound = false;
        for (int i = 0; i < height; i++) {
          if ((row[i] & 0xff000000L) != 0L) {
            if (!insetFound) {
              this.topInset = i;
              insetFound = true;
            }
          } else if (insetFound) {
            this.bottomInset = height - i;
            break;
          }
        }
        if (swapVertical) {
          int swap = this.bottomInset;
          this.bottomInset = this.topInset;
          this.topInset = swap;
        }
      }
      // Sprite transforms: 2 mirrors horizontally, 1 (mirror plus 180 degrees) flips vertically, 3
      // (180 degrees) does both.
      int flipFlags = 0;
      if (swapHorizontal) {
        flipFlags = (swapVertical ? 3 : 2);
      } else if (swapVertical) {
        flipFlags = 1;
      }
      if (flipFlags != 0) {
        try {
          image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), flipFlags);
        } catch (Throwable e) {
          AppUtils.logEntry(-1769444105044126439L, new Object[] { path + "", e });
          LicenseStore.reportException(false, "ui/load-image", e);
          return null;
        }
      }
      // Scales only when setSize asked for a size other than the decoded one; a null result aborts
      // the load.
      if (sizeOverridden && (image.getWidth() != imageWidth || image.getHeight() != imageHeight)) {
        image = ImageUtil.scaleImage(image, imageWidth, imageHeight);
        if (image == null) {
          return null;
        }
      }
      // Only modes 0 and 3 cache the image and record its size; in other modes each call decodes
      // again.
      if (loadMode == 0) {
        CacheEntry4.setPixels(entry, image);
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
      } else if (loadMode == 3) {
        if (CacheEntry4.getPixels(entry) == null) {
          CacheEntry4.setPixels(entry, new Image[this.frameCount]);
        }
        ((Image[]) CacheEntry4.getPixels(entry))[frameIndex] = image;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
      }
      return image;
    } catch (IOException e) {
      AppUtils.logEntry(8112020682612577299L, new Object[] { path + "", e + "" });
      return null;
    }
  }

  private void ensureDimensions() {
    // Insets need a decoded image only for nine-patch sprites; the others keep the constructor
    // values.
    if (this.isNinePatch) {
      loadDimensions();
    }
  }

  private void loadDimensions() {
    // Mode 3 loads nothing here, so width and height remain those of the last decoded frame.
    if (loadMode == 1 || loadMode == 2) {
      loadPixels(0);
    } else if (loadMode == 0) {
      getImage();
    }
  }

  public final int getWidth() {
    loadDimensions();
    return this.imageWidth;
  }

  public final int getHeight() {
    loadDimensions();
    return this.imageHeight;
  }

  /** Draws the image into the given area. */
  public final void draw(Graphics g, int x, int y, int w, int h) {
    drawAligned(g, x, y, w, h, 0, 0);
  }

  /** Draws the image into the given area with the given Sprite transform. */
  public final void drawTransformed(Graphics g, int x, int y, int w, int h, int transform) {
    drawAligned(g, x, y, w, h, transform, 0);
  }

  /** Draws the image into the given area with a Sprite transform and anchor. */
  public final void drawAligned(Graphics g, int x, int y, int w, int h, int transform, int anchor) {
    // getEntry runs first so a freshly created entry shows up as pinned and is attached to the
    // current screen's owner.
    getEntry();
    if (strongRefToPixels != null) {
      attachToCurrentScreen();
    }
    Bounds clipStack = GraphicsClipUtil.getClip(g);
    int rotation = transform;
    if (isAnimated()) {
      // Counts whole passes through the frames, multiplies by frameRotation and snaps to 90
      // degrees: 100 ms frames, 4 frames, 90 degrees and 1250 ms give 12 / 4 * 90 = 270, mapped to
      // transform 6. This rotation only reaches drawRegion.
      int frame = ((int) (elapsedFrameTime() / frameDuration) / frameCount * frameRotation) % 360 / 90 * 90;
      if (frame == 0) {
        rotation = 0;
      } else if (frame == 90) {
        rotation = 5;
      } else if (frame == 180) {
        rotation = 3;
      } else if (frame == 270) {
        rotation = 6;
      }
    }
    int[] argbPixels = null;
    short[] shortPixels = null;
    Image image = null;
    // The source type follows the load mode; if data cannot be loaded, nothing is drawn.
    if (loadMode == 1) {
      argbPixels = loadArgbPixels();
      if (argbPixels == null) {
        return;
      }
    } else if (loadMode == 2) {
      shortPixels = loadPixels(0);
      if (shortPixels == null) {
        return;
      }
    } else {
      image = getImage();
      if (image == null) {
        return;
      }
    }
    int srcOffsetX = 0;
    int srcOffsetY = 0;
    int imgWidth = getWidth();
    int imgHeight = getHeight();
    // Drawing skips the marker border: sources start at offset 1 and the usable size is two pixels
    // smaller.
    if (isNinePatch) {
      srcOffsetX = 1;
      srcOffsetY = 1;
      imgWidth -= 2;
      imgHeight -= 2;
    }
    // Insets are clamped so the strips fit: imgWidth 20 with insets 6 and 6 gives 6, 6 and a
    // centre of 8; a MAX_VALUE left inset takes all 20.
    int leftW = Math.min(leftInset, imgWidth);
    int rightW = Math.min(rightInset, imgWidth - leftW);
    int centerW = imgWidth - leftW - rightW;
    int topH = Math.min(topInset, imgHeight);
    int bottomH = Math.min(bottomInset, imgHeight - topH);
    int centerH = imgHeight - topH - bottomH;
    // At natural width with no single strip already covering it, the whole width is drawn as one
    // left strip, so nothing repeats.
    if (w == imgWidth && leftW != w && centerW != w && rightW != w) {
      leftW = w;
      rightW = (centerW = 0);
    }
    if (h == imgHeight && topH != h && centerH != h && bottomH != h) {
      topH = h;
      bottomH = (centerH = 0);
    }
    // With no centre to repeat, the target is clamped to the natural size.
    if (centerW == 0) {
      w = Math.min(w, imgWidth);
    }
    if (centerH == 0) {
      h = Math.min(h, imgHeight);
    }
    int left = x;
    int top = y;
    // Anchor bits follow Graphics: 0x1 centres horizontally rounding up (w 7 moves left by 4), 0x8
    // aligns right, 0x2 and 0x20 do the same vertically.
    if ((anchor & 0x1) != 0) {
      left -= w / 2 + w % 2;
    } else if ((anchor & 0x8) != 0) {
      left -= w;
    }
    if ((anchor & 0x2) != 0) {
      top -= h / 2 + h % 2;
    } else if ((anchor & 0x20) != 0) {
      top -= h;
    }
    int right = left + w;
    int bottom = top + h;
    int transformDx = 0;
    int transformDy = 0;
    // Transforms the whole target area around its top-left corner and computes the shift that puts
    // the result back at the anchor: a 30 by 10 area at the origin with transform 5 becomes x -10,
    // so transformDx is 10.
    if (transform != 0) {
      Bounds base = transformRect(new Bounds(left, top, w, h), left, top, transform);
      transformDx = x - base.x;
      if ((anchor & 0x1) != 0) {
        transformDx -= base.width / 2 + base.width % 2;
      } else if ((anchor & 0x8) != 0) {
        transformDx -= base.width;
      }
      transformDy = y - base.y;
      if ((anchor & 0x2) != 0) {
        transformDy -= base.height / 2 + base.height % 2;
      } else if ((anchor & 0x20) != 0) {
        transformDy -= base.height;
      }
    }
    boolean fillCenterRegion = (fillCenter && leftW > 0 && rightW > 0 && topH > 0 && bottomH > 0);
    int rowH;
    // The top strip is drawn once, centre rows repeat the source centre, the bottom strip closes:
    // imgHeight 20 split 6/8/6 over h 40 gives rows 6, 8, 8, 8, 4 and 6.
    for (int py = top; py < bottom; py += rowH) {
      int srcY;
      if (py < top + topH) {
        rowH = Math.min(topH, bottom - py);
        srcY = srcOffsetY;
      } else if (py < bottom - bottomH) {
        rowH = Math.min(centerH, bottom - bottomH - py);
        srcY = srcOffsetY + topH;
      } else {
        rowH = Math.min(bottomH, bottom - py);
        // A clipped bottom strip takes the lowest source rows.
        srcY = srcOffsetY + imgHeight - rowH;
      }
      // A zero-sized slice would never advance py, so the loop stops.
      if (rowH == 0) {
        break;
      }
      int colW;
      for (int px = left; px < right; px += colW) {
        int srcX;
        if (px < left + leftW) {
          colW = Math.min(leftW, right - px);
          srcX = srcOffsetX;
        } else if (px < right - rightW) {
          // In filled centre rows the centre tiles are skipped: colW jumps to the start of the
          // right strip and continue still advances px.
          if (fillCenterRegion && py >= top + topH && py < bottom - bottomH) {
            colW = right - rightW - px;
            continue;
          }
          colW = Math.min(centerW, right - rightW - px);
          srcX = srcOffsetX + leftW;
        } else {
          colW = Math.min(rightW, right - px);
          srcX = srcOffsetX + imgWidth - colW;
        }
        if (colW == 0) {
          break;
        }
        // Each tile is transformed about the area's origin, shifted like the whole area, and
        // skipped when it misses the clip captured at the start.
        Bounds drawRect = transformRect(new Bounds(px, py, colW, rowH), left, top, transform);
        drawRect.x += transformDx;
        drawRect.y += transformDy;
        if (!clipStack.intersects(drawRect)) {
          continue;
        }
        // Pixel buffers are drawn with DirectGraphics using imgWidth as scan length and no
        // transform; images go through drawRegion with the animation rotation.
        if (argbPixels != null) {
          DirectGraphics dg = DirectUtils.getDirectGraphics(g);
          dg.drawPixels(argbPixels, true, srcX + srcY * imgWidth, imgWidth, drawRect.x, drawRect.y, colW, rowH, 0, 8888);
        } else if (shortPixels != null) {
          DirectGraphics dg = DirectUtils.getDirectGraphics(g);
          dg.drawPixels(shortPixels, true, srcX + srcY * imgWidth, imgWidth, drawRect.x, drawRect.y, colW, rowH, 0, 4444);
        } else {
          g.drawRegion(image, srcX, srcY, colW, rowH, rotation, drawRect.x, drawRect.y, 0);
        }
      }
    }
    // The colour comes from the first source centre pixel. A 4444 value is widened by moving each
    // nibble to the top of its byte: 0xF84C becomes 0xF08040C0.
    int destCenterW = w - leftW - rightW;
    int destCenterH = h - topH - bottomH;
    if (fillCenterRegion && destCenterW > 0 && destCenterH > 0 && centerW > 0 && centerH > 0) {
      int[] centerColorRgb = new int[1];
      if (argbPixels != null) {
        centerColorRgb[0] = argbPixels[leftW + topH * imgWidth];
      } else if (shortPixels != null) {
        int col = shortPixels[leftW + topH * imgWidth] & 0xffff;
        centerColorRgb[0] = ((col & 0xf000) << 16) | ((col & 0xf00) << 12) | ((col & 0xf0) << 8)
                | ((col & 0xf) << 4);
      } else {
        image.getRGB(centerColorRgb, 0, 1, srcOffsetX + leftW, srcOffsetY + topH, 1, 1);
      }
      Bounds centerRect = transformRect(new Bounds(left + leftW, top + topH, destCenterW, destCenterH), left, top, transform);
      centerRect.x += transformDx;
      centerRect.y += transformDy;
      DirectUtils.getDirectGraphics(g).setARGBColor(centerColorRgb[0]);
      g.fillRect(centerRect.x, centerRect.y, centerRect.width, centerRect.height);
    }
    GraphicsClipUtil.setClip(g, clipStack);
  }

  /**
   * Returns the bounding rect of {@code r} after applying Sprite rotation/mirror
   * {@code transform} around the point {@code (ox, oy)}.
   */
  private static Bounds transformRect(Bounds r, int ox, int oy, int transform) {
    // Mirroring transforms (2, 7, 1, 4) first reflect x about ox; then 5 and 7 turn a quarter with
    // width and height swapped, 3 and 1 turn a half, and 6 and 4 turn three quarters with the
    // sizes swapped.
    Bounds out = new Bounds(r);
    int dx = out.x - ox;
    int dy = out.y - oy;
    if (transform == 2 || transform == 7 || transform == 1 || transform == 4) {
      out.x = ox - dx - out.width;
      dx = out.x - ox;
    }
    if (transform == 5 || transform == 7) {
      out.x = ox - dy - out.height;
      out.y = oy + dx;
      out.width = r.height;
      out.height = r.width;
    } else if (transform == 3 || transform == 1) {
      out.x = ox - dx - out.width;
      out.y = oy - dy - out.height;
    } else if (transform == 6 || transform == 4) {
      out.x = ox + dy;
      out.y = oy - dx - out.width;
      out.width = r.height;
      out.height = r.width;
    }
    return out;
  }

  /**
   * Static accessors used by CacheEntry4.toString to report the sprite's size.
   */
  static int widthOf(ImageSprite sprite) {
    return sprite.imageWidth;
  }

  static int heightOf(ImageSprite sprite) {
    return sprite.imageHeight;
  }

}
