/*
 * A scrollable container widget that keeps an ordered list of child widgets and a stack of
 * overlays, and paints and routes input to them inside a virtual area larger than its own size.
 * Changes to the child and overlay lists lock on the object returned by getOwner(). Children that
 * leave, and overlays that leave or are re-added, are queued as tickables; their invalidateLayout
 * runs once after the next child paint or invalidateLayout call. layoutContent hands the layout to
 * the subclass's layoutContent2, then applies a pending focus scroll, adjusts scrolling for a size
 * change, and lays out overlays. Painting draws the backgrounds, the visible children, the
 * overlays and any scroll bars; handleEvent offers an event to the overlays, then to the
 * last-painted children, then to the superclass, and finally claims pointer drags it can scroll.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class ScrollPane extends Widget implements Relayoutable
{
    /**
     * Content offsets in pixels: the content point at (scrollX, scrollY) is drawn at the pane's
     * top-left when event flag 16 is set.
     */
    private int scrollY;
    private int scrollX;
    /**
     * -1 means no virtual size was set, so getVirtualWidth/getVirtualHeight fall back to the
     * widget's own size.
     */
    private int virtualWidth = -1;
    private int virtualHeight = -1;
    /**
     * Value passed to setScale at the start of each layoutContent; disableScaling sets it to 0.
     */
    private int scaleBase = 1000;
    /**
     * Per-mille factors used by sizeChanged: with 1000 a size change shifts the scroll by the full
     * change in pixels, and with 0 it shifts it by nothing.
     */
    protected int scaleNumX;
    protected int scaleNumY;
    protected boolean scaled;
    /**
     * Pending child to scroll to; scrollToFocus uses it during the next layoutContent and then
     * clears it.
     */
    private Widget focusTarget;
    /**
     * One entry is used in every state; with two entries paint uses index 1 while focused and
     * index 0 otherwise.
     */
    private int[] backgroundColors;
    /**
     * Same one-or-two layout as backgroundColors; entries may be null, and paint skips a null
     * entry.
     */
    private ImageSprite[] backgrounds;
    private Vector/*<Widget>*/ children = new Vector();
    /**
     * Kept in insertion order: events and key queries go to the lowest index first, and paint
     * draws higher indexes later, on top.
     */
    private Vector/*<CommandTarget>*/ overlays;
    /**
     * Widgets waiting for one invalidateLayout call from runTickables, after which the list is
     * emptied.
     */
    private Vector/*<Relayoutable>*/ tickables;
    /**
     * Filled on each paint with the children that fell in the viewport, so hit testing in
     * dispatchToChildren only sees what was last painted; null when gestures are off, and then no
     * child receives events.
     */
    private final Vector/*<Widget>*/ drawnChildren = ScrollPane.hasGestures ? new Vector() : null;
    private int marginRight2;
    private int marginLeft2;
    private int marginBottom2;
    private int marginTop2;
    /**
     * Cached for error messages only; loadClass fills each field on first use.
     */
    private static Class widgetClass;
    private static Class overlayClass;

    public ScrollPane(long nameHash)
    {
        super(nameHash);
    }

    /**
     * Forces full alpha, so any RGB value becomes an opaque fill.
     */
    public final void setBackgroundColor(int argb)
    {
        setBackgroundArgb(argb | 0xFF000000);
    }

    /**
     * A value whose alpha byte is zero removes the background color instead of storing an
     * invisible one.
     */
    public final void setBackgroundArgb(int argb)
    {
        if ((argb & 0xFF000000) != 0)
        {
            this.backgroundColors = new int[] { argb };
        }
        else
        {
            this.backgroundColors = null;
        }
    }

    /**
     * Cleared only when both alphas are zero; otherwise both values are stored, and paint picks
     * one of them by focus state without blending.
     */
    public final void setBackgroundGradient(int topArgb, int bottomArgb)
    {
        if (((topArgb | bottomArgb) & 0xFF000000) == 0)
        {
            this.backgroundColors = null;
        }
        else
        {
            this.backgroundColors = new int[] { topArgb, bottomArgb };
        }
    }

    public final void setBackgroundBorder(ImageSprite backgroundImage)
    {
        if (backgroundImage != null)
        {
            this.backgrounds = new ImageSprite[] { backgroundImage  };
        }
        else
        {
            this.backgrounds = null;
        }
    }

    /**
     * Passing null for one state keeps the array, so paint draws no border image in that state.
     */
    public final void setBackgroundBorders(ImageSprite unfocused, ImageSprite focused)
    {
        if (unfocused == null && focused == null)
        {
            this.backgrounds = null;
        }
        else
        {
            this.backgrounds = new ImageSprite[] { unfocused, focused };
        }
    }

    /**
     * Recurses into every child before updating this pane. The loop re-reads the size each pass,
     * and getChild throws IllegalArgumentException if the list shrank between that check and the
     * lookup, which ends the walk early.
     */
    public final void setFocusGroup(Host group)
    {
        for (int i = 0; i < children.size(); i++)
        {
            Widget child;
            try
            {
                child = getChild(i);
            }
            catch (IllegalArgumentException nope)
            {
                break;
            }
            child.setFocusGroup(group);
        }
        super.setFocusGroup(group);
    }

    /**
     * Returns false and changes nothing when the widget is not a child.
     */
    public boolean removeChild(Widget widget)
    {
        Object lock = getOwner();
        synchronized (lock)
        {
            int index;
            if ((index = children.indexOf(widget)) != -1)
            {
                detachChild(widget, index, lock);
                return true;
            }
            return false;
        }
    }

    public void removeChildAt(int idx)
    {
        Object lock = getOwner();
        synchronized (lock)
        {
            final int size = children.size();
            // The index must name an existing child; it is logged and rejected otherwise.
            if (idx < 0 || idx >= size)
            {
                AppUtils.logEntry(-7912362484366547308L,
                        new Object[]{ String.valueOf(this), String.valueOf(idx), String.valueOf(size) });
                throw new IllegalArgumentException(
                    this + " cant remove bad index " + idx + " of " + size);
            }
            detachChild((Widget) children.elementAt(idx), idx, lock);
        }
    }

    public void removeAllChildren()
    {
        Object lock = getOwner();
        synchronized (lock)
        {
            final int size = children.size();
            // Always removes index 0, because each removal shifts the rest down; the count is read
            // once so exactly the original number of children is removed.
            for (int i = 0; i < size; i++)
            {
                detachChild((Widget) children.elementAt(0), 0, lock);
            }
        }
    }

    /**
     * Unlinks the child from the list, its focus group and its manager, drops it from the overlays
     * if it is also one, and queues it for a final invalidateLayout. A null widget fails the check
     * and returns without changes.
     */
    private void detachChild(Widget widget, int idx, Object lock)
    {
        if (!Checks.assertCondition(4965845686150701157L, new Object[]{ String.valueOf(this) }, widget != null))
        {
            return;
        }
        children.removeElementAt(idx);
        widget.setFocusGroup(null);
        widget.setManager(null);
        if (widget instanceof CommandTarget)
        {
            detachOverlay((CommandTarget) widget, lock);
        }
        // The removed child gets its invalidateLayout call on the next runTickables, after paint
        // or invalidateLayout.
        if (widget instanceof Relayoutable)
        {
            registerTickable((Relayoutable) widget);
        }
    }

    public final void appendChild(Widget widget)
    {
        Object lock = getOwner();
        synchronized (lock)
        {
            insertChildInternal(widget, children.size(), lock);
        }
    }

    /**
     * A null place is silently ignored; a place that is not a child is logged and rejected with
     * IllegalArgumentException.
     */
    public final void insertChildBefore(Widget widget, Widget place)
    {
        Object lock = getOwner();
        synchronized (lock)
        {
            if (place == null)
            {
                return;
            }
            final int idx;
            if ((idx = indexOfChild(place)) != -1)
            {
                insertChildInternal(widget, idx, lock);
            }
            else
            {
                AppUtils.logEntry(-3635620162594090369L,
                        new Object[]{ String.valueOf(this), String.valueOf(place) });
                throw new IllegalArgumentException(
                    this + " cant insert before non-child " + place);
            }
        }
    }

    public void insertChildAt(Widget widget, int idx)
    {
        Object lock = getOwner();
        synchronized (lock)
        {
            final int size = children.size();
            // idx may equal size, which appends after the last child.
            if (idx < 0 || idx > size)
            {
                AppUtils.logEntry(6540791930622077199L,
                        new Object[]{ String.valueOf(this), String.valueOf(idx), String.valueOf(size),
                                String.valueOf(widget) });
                throw new IllegalArgumentException(
                    this + " cant insert at bad index " + idx + " of " + size
                    + " field " + widget);
            }
            insertChildInternal(widget, idx, lock);
        }
    }

    /**
     * Caller holds the lock. A null widget is logged by the check and then rejected with
     * NullPointerException; otherwise the widget joins at idx, takes this pane's focus group and
     * manager, and is also added as an overlay if it is a CommandTarget.
     */
    private void insertChildInternal(Widget widget, int idx, Object lock)
    {
        if (!Checks.assertCondition(-747327794734508659L, new Object[]{ String.valueOf(this) },
                widget != null))
        {
            throw new NullPointerException(
                this + " cant insert null "
                + (widgetClass != null
                    ? widgetClass
                    : (widgetClass = loadClass("jl"))));
        }
        children.insertElementAt(widget, idx);
        widget.setFocusGroup(focusGroup);
        widget.setManager(this);
        if (widget instanceof CommandTarget)
        {
            attachOverlay((CommandTarget) widget, lock);
        }
    }

    public final void addOverlay(CommandTarget overlay)
    {
        attachOverlay(overlay, getOwner());
    }

    /**
     * Adding an overlay that is already present moves it to the end, so it paints last and is
     * asked last for events. Only that re-add path queues a tickable; a first add does not.
     */
    private void attachOverlay(CommandTarget overlay, Object lock)
    {
        if (!Checks.assertCondition(1287691797655047826L, new Object[]{ String.valueOf(this) },
                overlay != null))
        {
            throw new NullPointerException(
                this + " cant insert null "
                + (overlayClass != null
                    ? overlayClass
                    : (overlayClass = loadClass("ju"))));
        }
        synchronized (lock)
        {
            // The first add creates the list with room for one element; the else branch runs only
            // when the list already exists.
            if (overlays == null)
            {
                overlays = new Vector(1, 1);
            }
            else
            {
                overlays.removeElement(overlay);

                if (overlay instanceof Relayoutable)
                {
                    registerTickable((Relayoutable) overlay);
                }
            }
            overlays.addElement(overlay);
        }
    }

    public final void removeOverlay(CommandTarget overlay)
    {
        detachOverlay(overlay, getOwner());
    }

    /**
     * Returns quietly when no overlay was ever added or the argument is null, so removing an
     * unknown overlay is harmless. Otherwise the overlay is queued as a tickable and a repaint is
     * requested.
     */
    private void detachOverlay(CommandTarget overlay, Object lock)
    {
        if (overlays == null)
        {
            return;
        }
        if (!Checks.assertCondition(956169650129222318L, new Object[]{ String.valueOf(this) },
                overlay != null))
        {
            return;
        }
        synchronized (lock)
        {
            overlays.removeElement(overlay);

            if (overlay instanceof Relayoutable)
            {
                registerTickable((Relayoutable) overlay);
            }
        }
        repaint();
    }

    /**
     * Not locked here; all callers reach it from within a block synchronized on the owner or from
     * paint.
     */
    private void registerTickable(Relayoutable tickable)
    {
        if (tickables == null)
        {
            tickables = new Vector(1, 1);
        }
        tickables.addElement(tickable);
    }

    /**
     * Calls invalidateLayout on each queued entry in order and then empties the queue. If one call
     * throws, the error is logged and rethrown wrapped by that entry when it is a Widget,
     * otherwise by this pane. The queue is then left intact, so entries already handled run again
     * next time.
     */
    private void runTickables()
    {
        if (tickables == null)
        {
            return;
        }
        for (int i = 0, count = tickables.size(); i < count; i++)
        {
            final Object tickable = tickables.elementAt(i);
            try
            {
                ((Relayoutable) tickable).invalidateLayout();
            }
            catch (Throwable t)
            {
                AppUtils.logEntry(4282104498298418105L,
                        new Object[]{ String.valueOf(this), String.valueOf(tickable), t });
                if (tickable instanceof Widget)
                {
                    throw ((Widget) tickable).wrapException(t);
                }
                throw wrapException(t);
            }
        }
        tickables.removeAllElements();
    }

    /**
     * Delegates to resetScrollAndSize, which subclasses may override.
     */
    public void clearSize(int maxWidth, int maxHeight)
    {
        resetScrollAndSize(maxWidth, maxHeight);
    }

    /**
     * Order matters: the scale is reset before the subclass lays out, the focus scroll needs the
     * new virtual size, and sizeChanged needs both old and new sizes. For example, a size change
     * from 200x300 to 200x340 calls sizeChanged(0, 40).
     */
    public void layoutContent(int maxWidth, int maxHeight)
    {
        int oldWidth = getWidth();
        int oldHeight = getHeight();

        // setScale marks the pane scaled, and the next line clears that flag again, so only a
        // subclass calling setScale during layoutContent2 leaves it set.
        setScale(this.scaleBase, this.scaleBase);
        this.scaled = false;
        layoutContent2(maxWidth, maxHeight);
        scrollToFocus(focusTarget);

        // A zero old or new dimension counts as a first or empty layout, so no scroll adjustment
        // is made.
        if (oldWidth != 0 && oldHeight != 0 && getWidth() != 0 && getHeight() != 0)
        {
            int dw = getWidth() - oldWidth;
            int dh = getHeight() - oldHeight;
            if (dw != 0 || dh != 0)
            {
                sizeChanged(dw, dh);
            }
        }

        if (overlays != null)
        {
            for (int i = 0, count = overlays.size(); i < count; i++)
            {
                final CommandTarget overlay =
                        (CommandTarget) overlays.elementAt(i);
                overlay.layoutOverlay(maxWidth, maxHeight);
            }
        }
    }

    /**
     * Moves the scroll back by the scaled size change and clamps it to the range 0 to virtual
     * minus view size. Example: scrollY 100, dh 40 and scaleNumY 1000 give 60; with scaleNumY 0 it
     * stays 100 and is only clamped.
     */
    protected void sizeChanged(int dw, int dh)
    {
        if (hasEventFlag(16L))
        {
            final int x = scrollX - dw * this.scaleNumX / 1000;
            final int y = scrollY - dh * this.scaleNumY / 1000;
            setScrollX(Math.max(0, Math.min(getVirtualWidth() - getWidth(), x)));
            scrollY = Math.max(0, Math.min(getVirtualHeight() - getHeight(), y));
        }
    }

    /**
     * With a base of 0, each later layout sets both scale factors to 0, so sizeChanged no longer
     * shifts the scroll position.
     */
    public final void disableScaling(int b)
    {
        this.scaleBase = 0;
    }

    protected final void setScale(int x, int y)
    {
        this.scaleNumX = x;
        this.scaleNumY = y;
        this.scaled = true;
    }

    protected final void setVirtualSize(int width, int height)
    {
        this.virtualWidth = width;
        this.virtualHeight = height;
    }

    /**
     * Falls back to the current width until setVirtualSize is called.
     */
    public final int getVirtualWidth()
    {
        if (this.virtualWidth == -1)
        {
            return getWidth();
        }
        else
        {
            return this.virtualWidth;
        }
    }

    public final int getVirtualHeight()
    {
        if (this.virtualHeight == -1)
        {
            return getHeight();
        }
        else
        {
            return this.virtualHeight;
        }
    }

    public abstract void layoutContent2(int maxWidth, int maxHeight);

    /**
     * Zeroes the view size and the virtual size; the scroll offsets are kept.
     */
    public void resetScrollAndSize(int maxWidth, int maxHeight)
    {
        setSize(0, 0);
        setVirtualSize(0, 0);
    }

    /**
     * Paints in layers: the border image, then the fill color, then children and overlays clipped
     * to the given box, then, with event flag 2, scroll bars on top.
     */
    public void paint(Graphics g, int parentX, int parentY, int width, int height)
    {
        if (this.backgrounds != null)
        {
            ImageSprite bg;
            // A single image serves every state; with two, index 1 is the focused one.
            if (this.backgrounds.length == 1 || !hasFocus())
            {
                bg = this.backgrounds[0];
            }
            else
            {
                bg = this.backgrounds[1];
            }
            if (bg != null)
            {
                bg.draw(g, parentX, parentY, width, height);
            }
        }

        if (this.backgroundColors != null)
        {
            int color;
            if (this.backgroundColors.length == 1 || !hasFocus())
            {
                color = this.backgroundColors[0];
            }
            else
            {
                color = this.backgroundColors[1];
            }
            // The platform's DirectGraphics supports an alpha channel, so a translucent ARGB value
            // blends over the border image drawn just before.
            DirectUtils.getDirectGraphics(g).setARGBColor(color);
            g.fillRect(parentX, parentY, width, height);
        }

        paintChildren(g, parentX, parentY, width, height);

        if (hasEventFlag(2L))
        {
            final int pos[] = new int[] { parentX, parentY };
            final int sizes[] = new int[] { getWidth(), getHeight() };
            final int vsizes[] = new int[] { getVirtualWidth(), getVirtualHeight() };
            final int offsets[] = new int[] { this.scrollX, this.scrollY };
            // draw a scroll bar for each axis whose content clearly exceeds the view
            for (int i = 0; i <= 1; i++)
            {
                // On pass 0, lo is the y axis, so a vertical bar runs along the right edge; on
                // pass 1 roles swap and a horizontal bar runs along the bottom.
                final int hi = i;
                final int lo = 1 - i;
                // A bar is drawn only when the content exceeds the view by more than about 5%: a
                // view of 190 with content 200 gives 19000/95 = 200, which is not less than 200,
                // so it is skipped, while content 201 gets a bar.
                if ((sizes[lo] * 100) / 95 >= vsizes[lo])
                {
                    continue;
                }
                final int barPos[] = new int[2];
                final int barSize[] = new int[2];
                // The bar is 6 pixels thick and sits 1 pixel inside the far edge.
                barPos[hi] = pos[hi] + sizes[hi] - 6 - 1;
                barPos[lo] = pos[lo];
                barSize[hi] = 6;
                barSize[lo] = sizes[lo];
                final int iconPos[] = new int[2];
                final int iconSize[] = new int[2];
                iconPos[hi] = barPos[hi];
                // The thumb's offset and length are proportional to scroll and view size. Example:
                // view 200, content 800, scroll 300 gives a thumb starting 300*200/800 = 75 pixels
                // in and 200*200/800 = 50 pixels long.
                iconPos[lo] = barPos[lo] + ((offsets[lo] * barSize[lo]) / vsizes[lo]);
                iconSize[hi] = barSize[hi];
                iconSize[lo] = (sizes[lo] * barSize[lo]) / vsizes[lo];
                ImageAssets.scrollBarImage.drawTransformed(g, iconPos[0], iconPos[1], iconSize[0], iconSize[1], (i == 1 ? 6 : 0));
            }
        }
    }

    /**
     * Clips to the pane, paints children, runs queued tickables, restores the caller's clip, and
     * then paints overlays with that restored clip.
     */
    private void paintChildren(Graphics g, int parentX, int parentY, int width, int height)
    {
        // The old clip is kept so that it can be restored before the overlays are drawn.
        final Bounds oldClip = GraphicsClipUtil.clipToRect(g, parentX, parentY, width, height);
        final Bounds clip = GraphicsClipUtil.getClip(g);
        if (this.drawnChildren != null)
        {
            this.drawnChildren.removeAllElements();
        }
        // After the downward scan, firstOverlay holds the smallest index of an opaque overlay, or
        // 0 if there is none, and overlays are painted from that index upward.
        int firstOverlay = 0;
        boolean overlay = false;
        boolean hasOverlay = false;
        new Bounds(parentX, parentY, width, height);

        if (this.overlays != null)
        {
            for (int i = this.overlays.size() - 1; i >= 0; i--)
            {
                final CommandTarget o = (CommandTarget) this.overlays.elementAt(i);
                if (o.isOpaque())
                {
                    firstOverlay = i;
                    overlay = true;
                }
                if (o.isOpaque())
                {
                    hasOverlay = true;
                }
            }
        }

        paintVisibleChildren(g, parentX, parentY, width, height, clip, overlay, hasOverlay);
        // Runs after children are painted, so widgets queued by earlier removals are invalidated
        // once per frame at most.
        runTickables();
        GraphicsClipUtil.setClip(g, oldClip);

        if (this.overlays != null)
        {
            for (int i = firstOverlay, count = this.overlays.size(); i < count; i++)
            {
                final CommandTarget overlay2 =
                        (CommandTarget) this.overlays.elementAt(i);
                try
                {
                    overlay2.paintOverlay(g, parentX, parentY, width, height);
                }
                catch (Throwable t)
                {
                    AppUtils.logEntry(5046012420705668549L,
                            new Object[]{ String.valueOf(this), String.valueOf(overlay2), t });
                    if (overlay2 instanceof Widget)
                    {
                        throw ((Widget) overlay2).wrapException(t);
                    }
                    throw wrapException(t);
                }
            }
        }
    }

    /**
     * Paints each child whose rectangle meets the viewport and records it for hit testing. When an
     * opaque overlay exists, no child is painted or recorded. Every child not handled that way
     * that is Relayoutable gets invalidateLayout instead.
     */
    private void paintVisibleChildren(Graphics g, int parentX, int parentY, int width, int height, final Bounds clip, boolean overlayOnly, boolean hasOverlay)
    {
        // Shifts the origin by the scroll offset: with scrollY 400, a child at y 500 is drawn 100
        // pixels below parentY.
        if (hasEventFlag(16L))
        {
            parentX -= this.scrollX;
            parentY -= this.scrollY;
        }
        for (int i = 0, count = children.size(); i < count; i++)
        {
            final Widget child = (Widget) children.elementAt(i);
            final Bounds childBounds = new Bounds(
                    parentX + child.getX(), parentY + child.getY(),
                    child.getWidth(), child.getHeight());
            // Adding the scroll back turns the test rectangle into the visible window in content
            // terms.
            if (childBounds.intersects(parentX + this.scrollX, parentY + this.scrollY, width, height) && !hasOverlay)
            {
                if (!overlayOnly)
                {
                    // The child is painted with its bounds as adjusted by clipTo, and only when
                    // something of the clip remains.
                    if (childBounds.clipTo(clip) && clip.isNonEmpty())
                    {
                        try
                        {
                            paintChild(g, child, childBounds.x, childBounds.y, childBounds.width, childBounds.height);
                        }
                        catch (Throwable t)
                        {
                            AppUtils.logEntry(8350943484779814185L,
                                    new Object[]{ String.valueOf(this), String.valueOf(child),
                                            String.valueOf(Runtime.getRuntime().freeMemory()), t });
                            throw child.wrapException(t);
                        }
                    }
                }
                if (this.drawnChildren != null)
                {
                    this.drawnChildren.addElement(child);
                }
            }
            else if (child instanceof Relayoutable)
            {
                // Off-screen children get invalidateLayout instead of paint; a failure is logged
                // and rethrown wrapped by that child.
                try
                {
                    ((Relayoutable) child).invalidateLayout();
                }
                catch (Throwable t)
                {
                    AppUtils.logEntry(1641850092717005749L,
                            new Object[]{ String.valueOf(this), String.valueOf(child), t });
                    throw child.wrapException(t);
                }
            }
        }
    }

    /**
     * Overridable hook for each visible child; the coordinates are already scroll-adjusted and
     * clipped.
     */
    protected void paintChild(Graphics g, Widget child, int parentX, int parentY, int width, int height)
    {
        child.paint(g, parentX, parentY, width, height);
    }

    /**
     * Holds the owner lock while forwarding to each Relayoutable child and then running the queued
     * tickables.
     */
    public void invalidateLayout()
    {
        synchronized (getOwner())
        {
            for (int i = 0, count = children.size(); i < count; i++)
            {
                final Widget child = (Widget) children.elementAt(i);
                if (child instanceof Relayoutable)
                {
                    ((Relayoutable) child).invalidateLayout();
                }
            }
            runTickables();
        }
    }

    public final int getScrollY()
    {
        return this.scrollY;
    }

    public final void setScrollY(int dy)
    {
        this.scrollY = dy;
    }

    /**
     * Not clamped; clampScrollYDelta is the bounded path.
     */
    public final void scrollYBy(int dy)
    {
        this.scrollY += dy;
    }

    public final int getScrollX()
    {
        return this.scrollX;
    }

    /**
     * Overridable, and every horizontal scroll change in this class goes through it.
     */
    public void setScrollX(int dx)
    {
        this.scrollX = dx;
    }

    private void scrollXBy(int dx)
    {
        setScrollX(this.scrollX + dx);
    }

    /**
     * Locked, range-checked lookup; an out-of-range index is logged and throws
     * IllegalArgumentException, which the overlay loops use as their stop signal.
     */
    private CommandTarget getOverlay(int idx)
    {
        synchronized (getOwner())
        {
            final int size = this.overlays.size();
            if (idx < 0 || idx >= size)
            {
                AppUtils.logEntry(-6586421797630972296L,
                        new Object[]{ String.valueOf(this), String.valueOf(idx), String.valueOf(size) });
                throw new IllegalArgumentException(
                    this + " has no "
                    + (overlayClass != null
                        ? overlayClass
                        : (overlayClass = loadClass("ju")))
                    + " at idx " + idx + " of " + size);
            }
            return (CommandTarget) this.overlays.elementAt(idx);
        }
    }

    public final int getChildCount()
    {
        return this.children.size();
    }

    /**
     * Same contract as getOverlay: locked, and throws IllegalArgumentException for an index
     * outside 0 to size-1.
     */
    public final Widget getChild(int idx)
    {
        synchronized (getOwner())
        {
            final int size = this.children.size();
            if (idx < 0 || idx >= size)
            {
                AppUtils.logEntry(7290118047942685272L,
                        new Object[]{ String.valueOf(this), String.valueOf(idx), String.valueOf(size) });
                throw new IllegalArgumentException(
                    this + " has no "
                    + (widgetClass != null
                        ? widgetClass
                        : (widgetClass = loadClass("jl")))
                    + " at idx " + idx + " of " + size);
            }
            return (Widget) this.children.elementAt(idx);
        }
    }

    public final int indexOfChild(Widget widget)
    {
        return this.children.indexOf(widget);
    }

    public final void setMargins2(int top, int left, int bottom, int right)
    {
        this.marginTop2 = top;
        this.marginLeft2 = left;
        this.marginBottom2 = bottom;
        this.marginRight2 = right;
    }

    public final int getMarginTop2()
    {
        return this.marginTop2;
    }

    public final int getMarginBottom2()
    {
        return this.marginBottom2;
    }

    public final int getMarginRight2()
    {
        return this.marginRight2;
    }

    public final int getMarginLeft2()
    {
        return this.marginLeft2;
    }

    /**
     * Returns the part of dx that keeps scrollX within 0 and virtual width minus width. Example:
     * scrollX 90, virtual 300, width 200 and dx 30 end at 100, so 10 is returned.
     */
    private int clampScrollXDelta(int dx)
    {
        final int maxX = getVirtualWidth();
        final int width = getWidth();
        final int prevX = this.scrollX;
        // When the content is narrower than the view, the upper bound goes negative and the outer
        // max pins the result to 0.
        final int endX = Math.max(0, Math.min(maxX - width, prevX + dx));
        dx = endX - prevX;
        return dx;
    }

    public final int clampScrollYDelta(int dy)
    {
        final int maxY = getVirtualHeight();
        final int height = getHeight();
        final int prevY = this.scrollY;
        final int endY = Math.max(0, Math.min(maxY - height, prevY + dy));
        dy = endY - prevY;
        return dy;
    }

    /**
     * Applies the clamped deltas and reports whether the pane moved with the requested direction
     * on some axis. A request that is fully blocked returns false without changes, as does a zero
     * request.
     */
    public boolean handleInput(int dx, int dy, EventFlags flags)
    {
        final int dx2 = clampScrollXDelta(dx);
        final int dy2 = clampScrollYDelta(dy);
        if (dx2 == 0 && dy2 == 0 && (dx != 0 || dy != 0))
        {
            return false;
        }
        scrollXBy(dx2);
        scrollYBy(dy2);
        // Example: scrollY 90, max 100, dy 30 moves by 10 and returns true; at scrollY 100 the
        // same request is blocked and returns false.
        if ((dx != 0 && (dx > 0) == (dx2 > 0)) || (dy != 0 && (dy > 0) == (dy2 > 0)))
        {
            return true;
        }
        return false;
    }

    /**
     * Overlays get the first chance, in index order, and the first non-null result ends dispatch.
     * Next the hit child is tried, then the superclass; a pointer drag no one handled is finally
     * claimed when this pane can scroll.
     */
    public Object handleEvent(int parentX, int parentY, int eventType, EventMask event)
    {
        for (int i = 0, count = (this.overlays != null)
                                    ? this.overlays.size() : 0;
                 i < count; i++)
        {
            CommandTarget o;
            try
            {
                o = getOverlay(i);
            }
            catch (IllegalArgumentException nope)
            {
                // Ends the walk when the overlay list shrank during dispatch.
                break;
            }
            if (o instanceof EventHandler)
            {
                Object out;
                try
                {
                    out = ((EventHandler) o).dispatchEvent(parentX, parentY, eventType, event);
                }
                catch (Throwable t)
                {
                    AppUtils.logEntry(-8456102619447841063L,
                            new Object[]{ String.valueOf(this), String.valueOf(o), t });
                    if (o instanceof Widget)
                    {
                        throw ((Widget) o).wrapException(t);
                    }
                    throw wrapException(t);
                }
                if (out != null)
                {
                    return out;
                }
            }
        }
        Object out;
        Object[] hit;
        // A hit child gives this pane focus when flag 1 is set, and flag 2 also locks the focus;
        // the child's result is returned only when it is non-null, otherwise dispatch continues.
        if ((hit = dispatchToChildren(parentX, parentY, eventType, event)) != null)
        {
            if (event.hasFlag(1L))
            {
                if (event.hasFlag(2L))
                {
                    setFocusLocked(true);
                }
                setFocus(true);
            }
            if (hit[0] != null)
            {
                return hit[0];
            }
        }
        if ((out = super.handleEvent(parentX, parentY, eventType, event)) == null)
        {
            if (eventType == 3)
            {
                // For event type 3 the pointer fields hold a drag delta, which is checked against
                // the scroll limits without scrolling here.
                final PointerEvent e = (PointerEvent) event;
                final int scrollX2 = clampScrollXDelta(e.pointX);
                final int scrollY2 = clampScrollYDelta(e.pointY);
                final boolean keepDelta = event.hasFlag(8L);
                // If the pane can move on either axis, it returns itself as the handler and zeroes
                // the consumed components. With flag 8, a component is kept on the axes where the
                // pane can move.
                if (scrollX2 != 0 || scrollY2 != 0)
                {
                    if (!keepDelta || scrollX2 == 0)
                    {
                        e.pointX = 0;
                    }
                    if (!keepDelta || scrollY2 == 0)
                    {
                        e.pointY = 0;
                    }
                    out = this;
                }
            }
        }

        return out;
    }

    /**
     * Finds the first child in the last painted list that contains the point in content
     * coordinates and forwards the event in that child's own coordinates. Returns null when
     * nothing was hit, otherwise the child's result paired with the child.
     */
    protected Object[] dispatchToChildren(int parentX, int parentY, int eventType, EventMask event)
    {
        // Adding the scroll converts from view to content coordinates, matching the children's
        // positions.
        final int x = parentX + this.scrollX;
        final int y = parentY + this.scrollY;
        final boolean fatFinger = hasEventFlag(64L);
        Widget bestChild = null;
        if (this.drawnChildren == null)
        {
            return null;
        }
        for (int i = 0, count = this.drawnChildren.size(); i < count;)
        {
            final Widget child = (Widget) this.drawnChildren.elementAt(i++);
            final int left = child.getX();
            final int top = child.getY();
            final int right = left + child.getWidth();
            final int bottom = top + child.getHeight();
            int left2 = left;
            int top2 = top;
            int right2 = right;
            int bottom2 = bottom;
            // With event flag 128, the child's hit box is widened by its four margins.
            if (child.hasEventFlag(128L))
            {
                top2 -= child.getMarginBottom();
                bottom2 += child.getMarginTop();
                left2 -= child.getMarginLeft();
                right2 += child.getMarginRight();
            }
            // With event flag 64, each isHitOn hook may accept a point beyond that edge; the base
            // hooks return false, so only subclasses enable this.
            if ((x < left2 && !(fatFinger && isHitOnLeft(child)))
                    || (x >= right2 && !(fatFinger && isHitOnRight(child)))
                    || (y < top2 && !(fatFinger && isHitOnTop(child)))
                    || (y >= bottom2 && !(fatFinger && isHitOnBottom(child))))
            {
                continue;
            }
            bestChild = child;
            break;
        }
        if (bestChild == null)
        {
            return null;
        }
        final Object out;
        try
        {
            out = bestChild.handleEvent(
                    x - bestChild.getX(), y - bestChild.getY(), eventType,
                    event);
        }
        catch (Throwable t)
        {
            AppUtils.logEntry(1350730674340625023L,
                    new Object[]{ String.valueOf(this), String.valueOf(bestChild), t });
            throw bestChild.wrapException(t);
        }
        return new Object[] { out, bestChild };
    }

    /**
     * Base hit hook: never extends the hit area; subclasses override it to accept points past the
     * edge.
     */
    protected boolean isHitOnLeft(Widget widget)
    {
        return false;
    }

    protected boolean isHitOnRight(Widget widget)
    {
        return false;
    }

    protected boolean isHitOnTop(Widget widget)
    {
        return false;
    }

    protected boolean isHitOnBottom(Widget widget)
    {
        return false;
    }

    /**
     * Forwards to every child in order, stopping when the list shrinks during the walk.
     */
    public void onShow()
    {
        for (int i = 0, count = this.children.size(); i < count; i++)
        {
            final Widget child;
            try
            {
                child = getChild(i);
            }
            catch (IllegalArgumentException nope)
            {
                return;
            }
            child.onShow();
        }
    }

    public void onHide()
    {
        for (int i = 0, count = this.children.size(); i < count; i++)
        {
            final Widget child;
            try
            {
                child = getChild(i);
            }
            catch (IllegalArgumentException nope)
            {
                return;
            }
            child.onHide();
        }
    }

    public void traverseOutChild(Widget child)
    {
        child.traverseOut();
    }

    /**
     * Asks each overlay that handles events for an answer to the key, in index order, and returns
     * the first non-null one, or null when no overlay answers.
     */
    protected final Boolean queryBoolean(int key)
    {
        for (int i = 0, count = (this.overlays != null)
                                    ? this.overlays.size() : 0;
                 i < count; i++)
        {
            CommandTarget o;
            try
            {
                o = getOverlay(i);
            }
            catch (IllegalArgumentException nope)
            {
                break;
            }
            if (o instanceof EventHandler)
            {
                final Boolean query = ((EventHandler) o).handleKey(key);
                if (query != null)
                {
                    return query;
                }
            }
        }
        return null;
    }

    public final void setFocusTarget(Widget focusTarget)
    {
        this.focusTarget = focusTarget;
    }

    /**
     * Consumes the pending target set by setFocusTarget and scrolls so the target's top-left is at
     * the view origin, capped at the maximum scroll. Example: view 200, content 800, target y 500
     * gives scrollY 500; target y 700 is capped at 600.
     */
    private void scrollToFocus(Widget focusTarget)
    {
        this.focusTarget = null;
        if (focusTarget == null)
        {
            return;
        }
        if (!Checks.assertCondition(963308751183873106L,
                new Object[]{ String.valueOf(this), String.valueOf(focusTarget) }, children.contains(focusTarget)))
        {
            return;
        }
        this.scrollY =
                Math.min(
                    focusTarget.getY(),
                    Math.max(getVirtualHeight() - getHeight(), 0));
        this.setScrollX(
                Math.min(
                    focusTarget.getX(),
                    Math.max(getVirtualWidth() - getWidth(), 0)));
    }

    /**
     * y is measured from the child's top. If the point lies outside the visible band, it is
     * brought to the top edge, capped at the maximum scroll; the request then continues to this
     * pane's manager in that manager's coordinates.
     */
    public void scrollToChildY(Widget child, int y)
    {
        if (!Checks.assertCondition(5188914031108882429L,
                new Object[]{ String.valueOf(this), String.valueOf(child) }, this.children.contains(child)))
        {
            return;
        }
        final int y2 = y + child.getY();
        if (y2 > this.scrollY + getHeight() || y2 < this.scrollY)
        {
            this.scrollY =
                    Math.min(
                        Math.max(y2, 0),
                        getVirtualHeight() - getHeight());
        }
        final ScrollPane parent = getManager();
        if (parent != null)
        {
            try
            {
                // An IllegalArgumentException from a manager that does not list this pane as a
                // child is swallowed, so an ancestor never aborts the scroll already applied.
                parent.scrollToChildY(this, y2 - this.scrollY);
            }
            catch (IllegalArgumentException doNotPropagate)
            {
                // ignored
            }
        }
    }

    /**
     * top is relative to the child and bottom is a height. The pane scrolls by the minimum amount
     * needed to show the range, then asks its manager to show the part still inside this pane.
     * Example: scrollY 100, view 200, range 350 to 390 scrolls to 190.
     */
    public final void scrollToChildRange(Widget child, int top, int bottom)
    {
        if (!Checks.assertCondition(-8191189995214138090L,
                new Object[]{ String.valueOf(this), String.valueOf(child) }, children.contains(child)))
        {
            return;
        }
        int top2 = top + child.getY();
        final int bottom2 = top2 + bottom;
        if (hasEventFlag(16L))
        {
            if (top2 < this.scrollY)
            {
                this.scrollY = top2;
            }
            else if (bottom2 > this.scrollY + getHeight())
            {
                this.scrollY = bottom2 - getHeight();
            }
            // within the content: a child not laid out yet (at 0, or in a box of no height) moves nothing out of view
            this.scrollY = Math.max(0, Math.min(this.scrollY, getVirtualHeight() - getHeight()));
        }
        final ScrollPane parent = getManager();
        if (parent != null)
        {
            // The range is passed up in view coordinates and cut to the view: continuing the
            // example, the manager receives top 160 and height 40.
            top2 = Math.max(top2 - this.scrollY, 0);
            int bottom3 = top2 + bottom;
            bottom3 = Math.min(bottom3, getHeight());
            try
            {
                parent.scrollToChildRange(this, top2, bottom3 - top2);
            }
            catch (IllegalArgumentException doNotPropagate)
            {
                // ignored
            }
        }
    }

    /**
     * True when within threshold pixels of the last scroll position; with content 800, view 200
     * and threshold 10, any scrollY of 590 or more counts.
     */
    public final boolean isAtBottom(int threshold)
    {
        return this.scrollY >= getVirtualHeight() - getHeight() - threshold;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so a failure shows up as an error and not a
     * checked exception.
     */
    private static Class loadClass(String n)
    {
        try
        {
            return Class.forName(n);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
