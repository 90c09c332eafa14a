/*
 * Scrolling container that splits vertical drags between itself and a ContactListView inside it.
 * The panel scrolls until the list's edge meets its own edge, and the rest of the drag goes to the
 * list.
 */
package unnamed;

public class ScrollPanel extends Container {
    private ContactListView pointerTarget = null;

    public ScrollPanel() {
        super(16L, true);
        disableScaling(0); // its list keeps its rows where they are when the box shrinks (under an open menu)
        this.setScrollY(0);
    }

    /** Sets the list that gets the drags this panel does not scroll itself; null for none. */
    public final void setPointerTarget(ContactListView target) {
        this.pointerTarget = target;
    }

    protected final void layoutItem(Widget child, int x, int y, int w, int h, boolean recurse) {
        if (child instanceof ContactListView) {
            // A list child gets the height left below its y.
            super.layoutItem(child, x, y, w, h - y, recurse);
        } else {
            super.layoutItem(child, x, y, w, h, recurse);
        }
    }

    public final Object handleEvent(int x, int y, int eventType, EventMask event) {
        Object widget = super.handleEvent(x, y, eventType, event);
        // For event type 3 over a list, the panel claims the event while it can still scroll by
        // the pointer's y, and remembers that list.
        if (eventType == 3 && widget instanceof ContactListView) {
            int offset;
            if ((offset = this.clampScrollYDelta(((PointerEvent)event).pointY)) != 0) {
                this.pointerTarget = (ContactListView)widget;
                return this;
            }
        }
        return widget;
    }

    public final boolean handleInput(int x, int y, EventFlags flags) {
        ContactListView relay = this.pointerTarget;
        int scrollOffset = this.getScrollY();
        int viewHeight = this.getHeight();
        if (relay != null) {
            int topGap;
            // topGap is how far the list's top sits below the view's top. bottomGap is how far its
            // bottom sits below the view's bottom, and is negative when above.
            int bottomGap = (topGap = relay.getY() - scrollOffset) + relay.getHeight() - viewHeight;
            int delta = 0;
            if (y < 0 && bottomGap < 0) {
                delta = Math.min(Math.max(y, bottomGap), 0);
            } else if (y > 0 && topGap > 0) {
                delta = Math.max(Math.min(y, topGap), 0);
            }
            // The panel takes its clamped share first. A drag of -30 with bottomGap -10 scrolls 10
            // px here and sends -20 to the list.
            if (delta != 0) {
                int scrolled = this.clampScrollYDelta(delta);
                super.handleInput(x, delta, flags);
                y -= scrolled;
            }
            if (relay.handleInput(x, y, flags)) {
                return true;
            }
        }
        return super.handleInput(x, y, flags);
    }
}
