/*
 * A chat-style group of message bubbles behind an optional header, laid out in a column and
 * mirrored when DeviceInfo2.isRtlLanguage() is true. Leading "pinned" children (header, spacers,
 * items from addMessage) sit before the bubbles, and focus, traversal and hit events that land on
 * them are redirected to the first bubble. Layout records the widest row so that paint can shrink
 * the bubble image to the content. Paint then draws one nine-patch sprite behind the bubbles or,
 * for system groups (flag 4), divider lines between them.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BubbleGroup extends Container {
  public static final Font smallFont;
  public static final Font titleFont;
  private static int[] headerColors;
  private static int[] dividerColors;
  private static int[] headerPadding;
  private static int[] dividerPadding;
  private static ImageSprite greenBubble;
  private static ImageSprite greyBubble;
  private static ImageSprite greyBubbleAlt;
  private static ImageSprite greenBubbleAlt;
  /**
   * Bubbles start at this child index, so getFirstBubble, insertBubble and getMessageCount all
   * depend on it staying in step with inserts and removals.
   */
  private int pinnedCount;  // leading children placed before the first bubble
  private boolean hasTitle;
  /**
   * Number of children inserted by addMessage; layoutItem measures widths only for children at or
   * beyond this index.
   */
  private int itemCount;
  private BubbleHeader header;
  private long flags;
  private int bubbleMarginLeft;
  private int bubbleMarginRight;
  private int fullWidth;
  /**
   * Widest non-pinned row; -1 turns width tracking off in layoutItem and paint.
   */
  private int maxRowWidth;
  private int maxFullRowWidth;

  public BubbleGroup(long flags) {
    super(0xc0 | ((flags & 4L) != 0L ? 4 : 0), true);
    this.hasTitle = false;
    this.itemCount = 0;
    this.header = null;
    this.fullWidth = -1;
    this.maxRowWidth = -1;
    this.maxFullRowWidth = -1;

    this.flags = flags;
    boolean isLeft = (this.flags & 1L) != 0;
    boolean isRight = (this.flags & 2L) != 0;
    // When this is true the left and right sides swap, so leftEdge and rightEdge hold the
    // on-screen side while isLeft and isRight keep the raw flags.
    boolean isLtr = DeviceInfo2.isRtlLanguage();
    boolean leftEdge = isLtr ? isRight : isLeft;
    boolean rightEdge = isLtr ? isLeft : isRight;
    // Example: a left bubble (flag 1) with isRtlLanguage false gives leftEdge true, so the left
    // inset is 3+19+7=29 and the right inset is 4; with isRtlLanguage true it becomes right-edge,
    // giving 3 and 4+15+7=26.
    bubbleMarginLeft = 3 + (leftEdge ? 19 : 0) + (isLtr ? 0 : 7);
    bubbleMarginRight = 4 + (rightEdge ? 15 : 0) + (isLtr ? 7 : 0);
    setMargins2(isLeft ? 10 : (isRight ? 4 : 0),
        6 + bubbleMarginLeft,
        isLeft ? 7 : (isRight ? 13 : 0),
        5 + bubbleMarginRight);
    setMargins(isLeft ? -3 : (isRight ? 3 : 0), 0,
        isLeft ? 2 : (isRight ? -4 : 0), 0);
    pinnedCount = 0;
    if (rightEdge) {
      setAnchor(Graphics.TOP | Graphics.RIGHT);
    } else if (leftEdge) {
      setAnchor(Graphics.TOP | Graphics.LEFT);
    }
  }

  private BubbleGroup(String who, long flags) {
    this(null, null, flags);
  }

  private BubbleGroup(String who, String status, long flags) {
    this(flags);
    boolean isLeft = (this.flags & 1L) != 0;
    boolean isRight = (this.flags & 2L) != 0;
    boolean isLtr = DeviceInfo2.isRtlLanguage();
    boolean leftEdge = isLtr ? isRight : isLeft;
    boolean rightEdge = isLtr ? isLeft : isRight;
    header = new BubbleHeader(who, null);
    if (rightEdge) {
      header.setAnchor(Graphics.TOP | Graphics.RIGHT);
    } else if (leftEdge) {
      header.setAnchor(Graphics.TOP | Graphics.LEFT);
    }
    appendChild(header);
    header.setMargins(0, 2, 4, 2);
    pinnedCount = 1;
    hasTitle = true;
  }

  public BubbleGroup(TitleSource titleSource, long flags) {
    this((String) null, 1L);
    BubbleHeader.setSource(header, titleSource);
  }

  public final int getLayoutFlags() {
    boolean isLeft = (flags & 1L) != 0;
    boolean isRight = (flags & 2L) != 0;
    boolean isLtr = DeviceInfo2.isRtlLanguage();
    boolean leftEdge = isLtr ? isRight : isLeft;
    boolean rightEdge = isLtr ? isLeft : isRight;
    return (leftEdge ? 4 : (rightEdge ? 8 : 0))
        | (isLeft ? 16 : (isRight ? 32 : 0));
  }

  /**
   * A hit on a pinned child (event flag 1) is redirected to the first bubble, which also takes
   * focus; with no bubbles both result entries become null.
   */
  protected final Object[] dispatchToChildren(int mask, int x, int y, EventMask event) {
    Object[] res = super.dispatchToChildren(mask, x, y, event);
    if (event.hasFlag(1L) && res != null) {
      int idx = indexOfChild((Widget) res[1]);
      if (idx < pinnedCount) {
        MessageItem msg = getFirstBubble();
        res[1] = msg;
        res[0] = msg;
        setFocusedChild(msg);
      }
    }
    return res;
  }

  /**
   * Tracking starts at 0 only when pinned children exist; otherwise -1 leaves the widths
   * unrecorded.
   */
  public final void layoutContent2(int width, int height) {
    if (pinnedCount > 0) {
      maxRowWidth = 0;
      maxFullRowWidth = 0;
    } else {
      maxRowWidth = -1;
      maxFullRowWidth = -1;
    }
    super.layoutContent2(width, height);
    // fullWidth keeps the laid-out width before a header forces the group to the full given width,
    // so paint can still place the children within it.
    fullWidth = getWidth();
    if (header != null) {
      setSize(width, getHeight());
    }
  }

  protected final void layoutItem(Widget child, int x, int y, int availWidth, int availHeight, boolean pinned) {
    int width = availWidth;
    // Once a width is recorded, non-pinned children with event flag 512 are limited to the widest
    // full row minus their own margins instead of the whole available width.
    if (maxFullRowWidth > 0 && !pinned && child.hasEventFlag(512L)) {
      width = maxFullRowWidth - child.getMarginBottom() - child.getMarginTop();
    }
    super.layoutItem(child, x, y, width, availHeight, pinned);
    if (maxRowWidth >= 0) {
      int childIdx = indexOfChild(child);
      int itemExtent = child.getMarginBottom() + child.getWidth() + child.getMarginTop();
      // Only children after the addMessage items count; pinned ones widen the full-row width but
      // not maxRowWidth.
      if (childIdx >= itemCount) {
        if (!pinned) {
          maxRowWidth = Math.max(maxRowWidth, itemExtent);
        }
        if (pinned || !child.hasEventFlag(512L)) {
          maxFullRowWidth = Math.max(maxFullRowWidth, itemExtent);
        }
      }
    }
  }

  public final void traverseOutChild(Widget msg) {
    int idx = indexOfChild(msg);
    if (idx < pinnedCount) {
      msg = getFirstBubble();
    }
    super.traverseOutChild(msg);
    ScrollPane s = getManager();
    if (s != null) {
      s.traverseOutChild(msg);
    }
  }

  /**
   * A nonzero top margin is moved once into a Spacer placed after the existing leading items, and
   * the margin is zeroed so later calls add no spacer. The message itself goes to index 0, and
   * both counters grow so the bubbles' start index stays correct.
   */
  public final void addMessage(Widget msg) {
    int topMarginInt = getMarginTop2();
    if (topMarginInt != 0) {
      setMargins2(0, getMarginLeft2(), getMarginBottom2(), getMarginRight2());
      Spacer pad = new Spacer();
      pad.setMargins(topMarginInt, 0, 0, 0);
      insertChildAt(pad, itemCount);
      pinnedCount++;
    }
    insertChildAt(msg, 0);
    pinnedCount++;
    itemCount++;
  }

  /**
   * Counters drop only when removeChild reports success.
   */
  public final void removeItem(Widget msg) {
    if (removeChild(msg)) {
      pinnedCount--;
      itemCount--;
    }
  }

  public final void refreshHeader() {
    if (header != null) {
      BubbleHeader.resetApplied(header, false);
    }
  }

  public final void setHeaderColor(int color) {
    if (header != null) {
      header.setColor(color);
    }
  }

  /**
   * Anchors the bubble to its on-screen edge and reduces its margin on the raw flag side by the
   * transfer status value; a group with neither side flag leaves anchor 0.
   */
  private void applyBubbleStyle(MessageItem msg) {
    int lf = getLayoutFlags();
    msg.refreshTransfer();
    int anchor = 0;
    if (0 != (lf & 4)) {
      anchor = Graphics.TOP | Graphics.LEFT;
    } else if (0 != (lf & 8)) {
      anchor = Graphics.TOP | Graphics.RIGHT;
    }
    int left = msg.getMarginLeft();
    int top = msg.getMarginTop();
    int right = msg.getMarginRight();
    int bottom = msg.getMarginBottom();
    int xferSize = msg.getTransferStatus();
    if (0 != (lf & 0x10)) {
      left -= xferSize;
    } else if (0 != (lf & 0x20)) {
      right -= xferSize;
    }
    msg.setMargins(left, top, right, bottom);
    msg.setAnchor(anchor);
  }

  public final void initBubble(MessageItem msg) {
    appendChild(msg);
    applyBubbleStyle(msg);
  }

  public final void insertBubble(MessageItem msg) {
    // Inserting at pinnedCount makes the new bubble the first one.
    insertChildAt(msg, pinnedCount);
    applyBubbleStyle(msg);
  }

  public final MessageItem getFirstBubble() {
    if (getChildCount() > pinnedCount) {
      return (MessageItem) getChild(pinnedCount);
    }
    return null;
  }

  public final MessageItem getLastBubble() {
    if (getChildCount() > pinnedCount) {
      return (MessageItem) getChild(getChildCount() - 1);
    }
    return null;
  }

  public final int getMessageCount() {
    return getChildCount() - pinnedCount;
  }

  public final void paint(Graphics g, int offX, int offY, int width, int height) {
    Bounds b = GraphicsClipUtil.clipToRect(g, offX, offY, width, height);
    boolean isLeft = (flags & 1L) != 0;
    boolean isRight = (flags & 2L) != 0;
    boolean isSystem = (flags & 4L) != 0;
    boolean isLtr = DeviceInfo2.isRtlLanguage();
    boolean rightEdge = isLtr ? isLeft : isRight;
    if (header != null && header.refreshTitle()) {
      layoutContent(getWidth(), getHeight());
    }
    int effW;
    int bOff = offX;
    // Example: a left group (isRtlLanguage false) with maxRowWidth 120 has margins2 of 35 and 9,
    // so effW=164, bW=164-4-29=131 and bX=offX+4.
    if (maxRowWidth >= 0) {
      effW = maxRowWidth
          + getMarginRight2()
          + getMarginLeft2();
      if (rightEdge) {
        // On the right edge the shrunk bubble is shifted so it stays flush with the right side.
        bOff += getWidth() - effW;
      }
    } else {
      effW = getWidth();
    }
    int bW = effW - bubbleMarginRight - bubbleMarginLeft;
    int bX = bOff + bubbleMarginRight;
    if (!isSystem) {
      ImageSprite bubble;
      if (isLeft) {
        bubble = DeviceInfo2.isRtlLanguage() ? greyBubbleAlt : greyBubble;
      } else if (isRight) {
        bubble = DeviceInfo2.isRtlLanguage() ? greenBubble : greenBubbleAlt;
      } else {
        bubble = null;
      }
      // The sprite starts below the last addMessage item, so those items are not covered by the
      // bubble.
      int min_y = 0;
      if (itemCount > 0) {
        Widget last = getChild(itemCount - 1);
        min_y += last.getY() + last.getHeight() + last.getMarginRight();
      }
      if (bubble != null) {
        bubble.draw(g,
            bX - 1, offY + min_y - 1,
            bW + 1, getHeight() - min_y + 1);
      }
    }
    GraphicsClipUtil.setClip(g, b);
    // The clip is restored before the children are drawn, and a right-edge group shifts them by
    // the width lost to the header-forced resize.
    super.paint(g, offX + (rightEdge ? getWidth() - fullWidth : 0), offY, fullWidth, height);
    if (isSystem) {
      // The loop stops one short of the last child, so dividers fall only between bubbles.
      for (int i = pinnedCount, max = getChildCount() - 1; i < max; i++) {
        drawDivider(g, bX, offY, bW, getChild(i), dividerColors, dividerPadding);
      }
    }
  }

  /**
   * Draws one horizontal line per colour, each a pixel below the previous one, starting padding[0]
   * below the child and inset by padding[3] on the left and padding[1] on the right.
   */
  private static void drawDivider(Graphics g, int baseX, int offY, int rectWidth, Widget msg, int[] colors, int[] padding) {
    int startX = baseX + msg.getX() + padding[3];
    int endX = baseX + rectWidth - padding[1];
    int startY = offY + msg.getY() + msg.getHeight() + padding[0];
    for (int i = 0; i < colors.length; i++) {
      DirectUtils.getDirectGraphics(g).setARGBColor(colors[i]);
      g.drawLine(startX, startY + i, endX, startY + i);
    }
  }
  static {
    headerColors = new int[]{0x18373B3B, 0x30EFF7FD};
    dividerColors = new int[]{0xFFB3B3B3, 0xFFD0D1D1};
    headerPadding = new int[]{6, 7, 0, 0};
    dividerPadding = new int[]{0, 12, 0, 10};
    smallFont = TextUtils2.smallPlainFont;
    titleFont = TextUtils2.smallBoldFont;
    // Each image is loaded twice, differing only in the third constructor flag, giving one sprite
    // for each text direction.
    greenBubble = new ImageSprite("/bubble-green-deither-edit1.9.png", false, true, false);
    greyBubble = new ImageSprite("/bubble-grey-deither-edit2.9.png", false, false, false);
    greyBubbleAlt = new ImageSprite("/bubble-grey-deither-edit2.9.png", false, true, false);
    greenBubbleAlt = new ImageSprite("/bubble-green-deither-edit1.9.png", false, false, false);
    // Only the sprite edges are drawn; the bubble centre is not filled.
    greenBubble.fillCenter = false;
    greyBubble.fillCenter = false;
    greyBubbleAlt.fillCenter = false;
    greenBubbleAlt.fillCenter = false;
  }
}
