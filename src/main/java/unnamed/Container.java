package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A box of widgets laid out in one column (vertical) or one row.
 *
 * Flags, besides those of Widget and ScrollPane: 4 takes the whole width given, 8 the whole
 * height given (in a scrollable box a child gets unlimited room along the scrolling axis,
 * unless it takes the whole room, when it gets the visible room), 32 lays the children out from the end (the first child goes to the bottom of a
 * column, or to the right of a row).
 * A child is placed along the box by the main-axis part of its anchor (start, centre or end; the
 * default is the start, or the end when the box is laid out from the end) and across it by the
 * other part. Widget margins are given as (top, left, bottom, right) and read back as
 * getMarginLeft() = top, getMarginTop() = left, getMarginRight() = bottom, getMarginBottom() = right.
 */
public class Container extends ScrollPane {
	/** Room given along the scrolling axis to children of a scrollable box. */
	private static final int UNBOUNDED = 1 << 24;

	private final boolean vertical;
	private Widget focusedChild = null;

	public Container(long flags, boolean vertical) {
		super(flags);
		this.vertical = vertical;
	}

	/* Children */

	public final void add(Widget child) {
		appendChild(child);
		revalidate();
	}

	public final void insert(Widget child, int index) {
		insertChildAt(child, index);
		revalidate();
	}

	public final void remove(Widget child) {
		if (removeChild(child)) {
			revalidate();
		}
	}

	public final void removeAll() {
		removeAllChildren();
		revalidate();
	}

	public boolean removeChild(Widget child) {
		if (child != null && child == focusedChild) {
			focusedChild = null;
			if (child.hasFocus()) {
				child.traverseOut();
			}
		}
		return super.removeChild(child);
	}

	public void removeChildAt(int index) {
		removeChild(getChild(index));
	}

	public void removeAllChildren() {
		setFocusedChild(null);
		super.removeAllChildren();
	}

	/* Layout */

	public void layoutContent2(int maxWidth, int maxHeight) {
		final int padTop = getMarginTop2();
		final int padLeft = getMarginLeft2();
		final int padBottom = getMarginBottom2();
		final int padRight = getMarginRight2();
		final boolean scrollable = hasEventFlag(16L);
		final int innerWidth = Math.max(maxWidth - padLeft - padRight, 0);
		final int innerHeight = Math.max(maxHeight - padTop - padBottom, 0);
		final int count = getChildCount();

		// size the children in their order, each in the room the ones before it left
		int used = 0;
		int cross = 0;
		for (int k = 0; k < count; k++) {
			final Widget child = getChild(k);
			final int top = child.getMarginLeft();
			final int left = child.getMarginTop();
			final int bottom = child.getMarginRight();
			final int right = child.getMarginBottom();
			if (vertical) {
				final int room = !scrollable ? innerHeight - used : child.hasEventFlag(8L) ? innerHeight : UNBOUNDED;
				layoutItem(child, padLeft + left, padTop + used + top,
						innerWidth - left - right, room - top - bottom, k == count - 1);
				used += top + child.getHeight() + bottom;
				cross = Math.max(cross, left + child.getWidth() + right);
			} else {
				final int room = !scrollable ? innerWidth - used : child.hasEventFlag(4L) ? innerWidth : UNBOUNDED;
				layoutItem(child, padLeft + used + left, padTop + top,
						room - left - right, innerHeight - top - bottom, k == count - 1);
				used += left + child.getWidth() + right;
				cross = Math.max(cross, top + child.getHeight() + bottom);
			}
		}

		final int contentWidth = (vertical ? cross : used) + padLeft + padRight;
		final int contentHeight = (vertical ? used : cross) + padTop + padBottom;
		final int width = hasEventFlag(4L) ? maxWidth : Math.min(contentWidth, maxWidth);
		final int height = hasEventFlag(8L) ? maxHeight : Math.min(contentHeight, maxHeight);
		setSize(width, height);
		setVirtualSize(Math.max(width, contentWidth), Math.max(height, contentHeight));

		// place them in the order they are seen: the space left over goes before children
		// anchored at the centre or the end
		final int spanWidth = width - padLeft - padRight;
		final int spanHeight = height - padTop - padBottom;
		final int leftover = Math.max((vertical ? spanHeight : spanWidth) - used, 0);
		int shift = 0;
		int pos = 0;
		for (int k = 0; k < count; k++) {
			final Widget child = getChild(visualIndex(k, count));
			final int top = child.getMarginLeft();
			final int left = child.getMarginTop();
			final int bottom = child.getMarginRight();
			final int right = child.getMarginBottom();
			final int anchor = child.getAnchor();
			if (vertical) {
				shift = Math.max(shift, alignOffset(anchor, Graphics.TOP, Graphics.VCENTER, Graphics.BOTTOM, leftover));
				final int x = padLeft + left + alignOffset(anchor, Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT,
						spanWidth - left - right - child.getWidth());
				child.setLocation(x, padTop + pos + shift + top);
				pos += top + child.getHeight() + bottom;
			} else {
				shift = Math.max(shift, alignOffset(anchor, Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT, leftover));
				final int y = padTop + top + alignOffset(anchor, Graphics.TOP, Graphics.VCENTER, Graphics.BOTTOM,
						spanHeight - top - bottom - child.getHeight());
				child.setLocation(padLeft + pos + shift + left, y);
				pos += left + child.getWidth() + right;
			}
		}
	}

	/**
	 * Sizes one child for the room (width, height) at (x, y).
	 *
	 * @param last true for the last child, which gets the room that is left
	 */
	protected void layoutItem(Widget child, int x, int y, int width, int height, boolean last) {
		child.layoutContent(Math.max(width, 0), Math.max(height, 0));
		child.setLocation(x, y);
	}

	/** Offset of a child in the free space along one axis, by the anchor bits of that axis. */
	private int alignOffset(int anchor, int start, int center, int end, int free) {
		if (free <= 0) {
			return 0;
		}
		if ((anchor & end) != 0) {
			return free;
		}
		if ((anchor & center) != 0) {
			return free / 2;
		}
		if ((anchor & start) != 0) {
			return 0;
		}
		// unanchored: a box laid out from the end keeps its children at the end of the main axis
		boolean mainAxis = vertical ? start == Graphics.TOP : start == Graphics.LEFT;
		return mainAxis && hasEventFlag(32L) ? free : 0;
	}

	/* Focus */

	public final Widget getFocused() {
		return focusedChild;
	}

	/**
	 * Makes the given child the one that holds the focus in this box; the child that held it
	 * before loses it.
	 */
	public final void setFocusedChild(Widget child) {
		if (child != null && indexOfChild(child) == -1) {
			return;
		}
		Widget previous = focusedChild;
		focusedChild = child;
		if (previous != null && previous != child && previous.hasFocus()) {
			previous.traverseOut();
		}
		if (child != null && !child.hasFocus() && (hasFocus() || getManager() == null)) {
			child.setFocus(true);
		}
	}

	public void setFocus(boolean focus) {
		super.setFocus(focus);
		Widget child = focusedChild;
		if (child != null && child.hasFocus() != focus && indexOfChild(child) != -1) {
			child.setFocus(focus);
		}
	}

	/**
	 * Takes the focus through a child: the first one that accepts it, looked for from the end
	 * that the key comes from. A box that is focusable itself takes it when no child does.
	 */
	public boolean requestFocus(int code) {
		Widget current = focusedChild;
		if (code == 0 && current != null && indexOfChild(current) != -1 && current.requestFocus(0)) {
			setFocusedChild(current);
			super.setFocus(true);
			return true;
		}
		final int count = getChildCount();
		final boolean backward = keyStep(code) < 0;
		for (int k = 0; k < count; k++) {
			final Widget child = getChild(visualIndex(backward ? count - 1 - k : k, count));
			if (child.requestFocus(code)) {
				setFocusedChild(child);
				super.setFocus(true);
				return true;
			}
		}
		return super.requestFocus(code);
	}

	protected Object[] dispatchToChildren(int x, int y, int eventType, EventMask event) {
		Object[] hit = super.dispatchToChildren(x, y, eventType, event);
		if (hit != null && event.hasFlag(1L) && hit[1] instanceof Widget && ((Widget) hit[1]).hasFocus()) {
			setFocusedChild((Widget) hit[1]);
		}
		return hit;
	}

	/* Keys */

	/**
	 * Moves the focus between the children as the arrow keys (game actions) are pressed, and
	 * scrolls a scrollable box to keep the focused child in view, or step by step through content
	 * that has nothing focusable. Key 0 puts the focus back on a child.
	 */
	public boolean handleKey(int key) {
		Widget current = focusedChild;
		if (current != null && indexOfChild(current) == -1) {
			current = focusedChild = null;
		}
		if (current != null && current.hasFocus() && current.handleKey(key)) {
			revealChild(current);
			return true;
		}
		if (key == 0) {
			if (current != null && current.requestFocus(0)) {
				setFocusedChild(current);
				return true;
			}
			final int count = getChildCount();
			for (int k = 0; k < count; k++) {
				Widget child = getChild(visualIndex(k, count));
				if (child.requestFocus(0)) {
					setFocusedChild(child);
					return true;
				}
			}
			return false;
		}
		final int step = keyStep(key);
		if (step == 0) {
			return false;
		}
		if (scrollWithin(current, step)) {
			return true;
		}
		final int count = getChildCount();
		int k = current != null ? positionOf(current, count) + step : (step > 0 ? 0 : count - 1);
		for (; k >= 0 && k < count; k += step) {
			Widget child = getChild(visualIndex(k, count));
			if (vertical && hasEventFlag(16L) && !reachable(child, step)) {
				break;
			}
			if (child.requestFocus(key)) {
				setFocusedChild(child);
				revealChild(child);
				return true;
			}
		}
		return scrollStep(step);
	}

	/** +1 or -1 for an arrow key along this box, in the order the children are seen; else 0. */
	private int keyStep(int key) {
		if (vertical) {
			return key == 6 ? 1 : key == 1 ? -1 : 0;
		}
		return key == 5 ? 1 : key == 2 ? -1 : 0;
	}

	/** Index of the child seen at position k from the top or left. */
	private int visualIndex(int k, int count) {
		return hasEventFlag(32L) ? count - 1 - k : k;
	}

	private int positionOf(Widget child, int count) {
		int index = indexOfChild(child);
		return hasEventFlag(32L) ? count - 1 - index : index;
	}

	/** True when the child starts within the next screenful in the direction of the step. */
	private boolean reachable(Widget child, int step) {
		final int top = getScrollY();
		final int height = getHeight();
		if (step > 0) {
			return child.getY() < top + height * 2;
		}
		return child.getY() + child.getHeight() > top - height;
	}

	/** Scrolls through a focused child that is taller than the view, before the focus leaves it. */
	private boolean scrollWithin(Widget current, int step) {
		if (current == null || !vertical || !hasEventFlag(16L)) {
			return false;
		}
		final int top = getScrollY();
		final int bottom = top + getHeight();
		if (step > 0 && current.getY() + current.getHeight() > bottom) {
			return scrollStep(step);
		}
		if (step < 0 && current.getY() < top) {
			return scrollStep(step);
		}
		return false;
	}

	/** Scrolls a scrollable column by a third of its height; false when it cannot move. */
	private boolean scrollStep(int step) {
		if (!vertical || !hasEventFlag(16L)) {
			return false;
		}
		final int delta = clampScrollYDelta(step * Math.max(getHeight() / 3, 1));
		if (delta == 0) {
			return false;
		}
		scrollYBy(delta);
		repaint();
		return true;
	}

	private void revealChild(Widget child) {
		while (child instanceof Container && ((Container) child).getFocused() != null) {
			child = ((Container) child).getFocused(); // the focused item, not the whole box around it
		}
		child.getManager().scrollToChildRange(child, 0, child.getHeight());
		repaint();
	}
}
