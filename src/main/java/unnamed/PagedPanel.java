package unnamed;

import java.util.Vector;

/**
 * Shows one of its pages at a time. The left and right keys that the page does not use turn
 * the page, and the listener is told.
 */
public final class PagedPanel extends Container {
	private final Vector pages = new Vector(2, 1);
	private int currentIndex = -1;
	private IndexChangeListener listener = null;

	public PagedPanel() {
		super(12L, true);
	}

	public final void setListener(IndexChangeListener listener) {
		this.listener = listener;
	}

	public final void addPage(Widget page) {
		pages.addElement(page);
		if (currentIndex < 0) {
			setCurrentIndex(0);
		}
	}

	public final int getCurrentIndex() {
		return currentIndex;
	}

	public final Widget getCurrentPage() {
		return currentIndex >= 0 ? (Widget) pages.elementAt(currentIndex) : null;
	}

	/** Shows the page at the given index, without telling the listener. */
	public final void setCurrentIndex(int index) {
		if (index < 0 || index >= pages.size() || index == currentIndex) {
			return;
		}
		Widget old = getCurrentPage();
		if (old != null) {
			remove(old);
		}
		currentIndex = index;
		Widget page = (Widget) pages.elementAt(index);
		add(page);
		setFocusedChild(page);
	}

	public boolean handleKey(int key) {
		if (super.handleKey(key)) {
			return true;
		}
		if (key != 2 && key != 5) {
			return false;
		}
		int next = currentIndex + (key == 5 ? 1 : -1);
		if (next < 0 || next >= pages.size()) {
			return false;
		}
		setCurrentIndex(next);
		if (listener != null) {
			listener.onSelectedIndexChanged(next);
		}
		return true;
	}
}
