/*
 * Rearranges a screen while the on-screen keyboard leaves little room. It removes up to two
 * configured widgets from their lists and can also take the root pane off the screen's layers,
 * then puts them back when the keyboard goes away. showNotify and hideNotify pick the direction.
 * The applied flag keeps apply and restore paired, and the child indexes are recorded on the first
 * apply so restore can reinsert at the same positions.
 */
package unnamed;

public final class KeyboardLayoutCanvas extends KeyboardAwareCanvas {
	ScrollPane beforeList;
	Widget beforeFocus;
	private int beforeIndex;
	ScrollPane afterList;
	Widget afterFocus;
	private int afterIndex;
	int keyboardThreshold;
	boolean restoreFocus;
	private boolean applied;

	private final Screen owner;

	protected KeyboardLayoutCanvas(Screen view) {
		super(view);
		owner = view;
		beforeList = null;
		beforeFocus = null;
		beforeIndex = -1;
		afterList = null;
		afterFocus = null;
		afterIndex = -1;
		keyboardThreshold = 160;
		restoreFocus = false;
		applied = false;
	}

	public final void showNotify(int height) {
		super.showNotify(height);
		if(isKeyboardShowing())
			applyLayout();
	}

	/**
	 * Takes the height left above the keyboard from the screen's max height, or, when that is
	 * zero, from the screen height minus the larger of the bottom inset and the keyboard height.
	 * The result is true when that height is positive and below the threshold minus the root pane
	 * height; with the default 160 and a 40-pixel root pane, the limit is 120.
	 */
	private boolean isKeyboardShowing() {
		int bottomInset = Screen.getMaxHeight(owner);
        if (owner.keyboardPanel != null && owner.keyboardPanel.isShown()) {
        	if (Screen.getMaxHeight(owner) > 0)
        		bottomInset = Screen.getMaxHeight(owner) - owner.keyboardPanel.getHeight();
            else
                bottomInset = owner.getHeight() - Math.max(Screen.getBottomInset(owner), owner.keyboardPanel.getHeight());
        }
		boolean flag = false;
		if (bottomInset > 0 && bottomInset < keyboardThreshold - owner.rootPane.getHeight())
			flag = true;
		
		return flag;
	}

	private void applyLayout() {
		if (applied)
			return;
		
		if (beforeList != null && beforeFocus != null && beforeIndex == -1)
			beforeIndex = beforeList.indexOfChild(beforeFocus);
		
		if (afterList != null && afterFocus != null && afterIndex == -1)
			afterIndex = afterList.indexOfChild(afterFocus);
		
		if (beforeList != null && beforeFocus != null)
			beforeList.removeChild(beforeFocus);
		
		if (afterList != null && afterFocus != null)
			afterList.removeChild(afterFocus);
		
		if (restoreFocus)
			owner.layers.removeChild(owner.rootPane);
		
		applied = true;
		owner.requestLayout();
	}

	public final void hideNotify(int height) {
		boolean flag = false;
		if (owner.keyboardPanel != null && owner.keyboardPanel.isShown() && isKeyboardShowing())
			flag = true;
		
		super.hideNotify(height);
		
		if(flag)
			applyLayout();
		else
			restoreLayout();
	}

	private void restoreLayout() {
		if (!applied)
			return;
		
		// Reinserts only when the slot no longer holds the widget. An index past the end makes
		// getChild throw, and that counts as an empty slot.
		if (beforeList != null && beforeFocus != null && beforeIndex >= 0) {
			Widget component = null;
			try {
				component = beforeList.getChild(beforeIndex);
			} catch (IllegalArgumentException e) {}
			
			if (component != beforeFocus)
				beforeList.insertChildAt(beforeFocus, beforeIndex);
		}
		
		if (afterList != null && afterFocus != null && afterIndex >= 0) {
			Widget component = null;
			try {
				component = afterList.getChild(afterIndex);
			} catch (IllegalArgumentException e) {}
			
			if (component != afterFocus)
				afterList.insertChildAt(afterFocus, afterIndex);
		}
		
		if (restoreFocus && owner.layers.indexOfChild(owner.rootPane) == -1) {
			owner.layers.setFocusGroup(owner.rootPane);
			int idx = owner.layers.indexOfChild(owner.keyboardPanel) + 1;
			owner.layers.insert(owner.rootPane, idx);
		}
		
		applied = false;
		owner.requestLayout();
	}
}
