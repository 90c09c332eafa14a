package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Panel that slides in to show a newly received message.
 *
 */
public final class SlidingPanel extends Container {
	private final boolean reversed;
	private final AvatarView imageView;
	private final LinkTextItem textLabel;
	private final PhoneChatView marquee;
	
	private ChatEntry item = null;
	private long startTime;
	private long endTime;
	private int panelHeight;
	private MenuCommand pendingCmd = null;
	
	public SlidingPanel(boolean blueBg) {
		super(4 | (DeviceInfo2.isRtlLanguage() ? 32 : 0), false);
		// When reversed, the panel keeps white text in both focus states, and only the translucent
		// background changes.
		reversed = blueBg;
		// add the sender's photo
		imageView = new AvatarView(null);
		add(imageView);
		// add labels with the sender, message
		Container container = new Container(0L, true);
		int anchor = Graphics.LEFT;
		if (DeviceInfo2.isRtlLanguage()) {
			anchor = Graphics.RIGHT;
		}
		container.setAnchor(Graphics.VCENTER | anchor);
		container.setMargins(0, 5, 0, 5);
		add(container);
		textLabel = new LinkTextItem(null, TextUtils2.smallPlainFont);
		textLabel.setAnchor(Graphics.TOP | anchor);
      textLabel.setMaxLines(1);
      textLabel.setEllipsis(true);
		container.add(textLabel);
		marquee = new PhoneChatView(0, null);
		marquee.setAnchor(Graphics.TOP | anchor);
		marquee.setFont(TextUtils2.smallPlainFont);
		container.add(marquee);
		setFocus(false);
	}
	
	public final boolean isReversed() {
	    return reversed;
    }
	
	/**
	 * bind command
	 */
	public final void setPendingCmd(MenuCommand cmd) {
		if (pendingCmd != null && item != null) {
			removeCommand(pendingCmd);
		}
		pendingCmd = cmd;
		if (pendingCmd != null && item != null) {
			setDefaultCommand(pendingCmd);
		}
	}
	
	/**
	 * track display item
	 */
	public final ChatEntry getItem() {
		return item;
	}
	
	/**
	 * change focus
	 */
	public final void setFocus(boolean state) {
		boolean previousFocus = hasFocus();
		super.setFocus(state);
		if (hasFocus()) {
			// if it's the start of an update, adjust the animation
			if (!previousFocus && item != null) {
				long millis = System.currentTimeMillis();
				// restart the slide-in if the panel was already collapsing
				long tail = endTime - millis;
				// When the panel is already collapsing, the slide-in restarts at the current
				// collapse height. A negative tail counts as 0. For example, tail 200 gives
				// startAge 200, which is 40% of full height.
				if (tail < 500) {
					tail = Math.max(tail, 0) * 500 / 500;
					startTime = millis - tail;
				}
			}
			if (!reversed) {
				textLabel.setColor(0xffffff);
				marquee.setColor(0xffffff);
				marquee.setSelected(true);
				setBackgroundArgb(0xFF37A5A7);
			} else {
				setBackgroundArgb(0xBB555555);
			}
		} else {
			// keep the panel at least 500ms after losing focus
			if (previousFocus && item != null) {
				long millis = System.currentTimeMillis() + 500;
				endTime = Math.max(endTime, millis);
			}
			if (!reversed) {
				textLabel.setColor(0x505350);
				marquee.setColor(0x9ca1a6);
				marquee.setSelected(false);
				setBackgroundColor(-1);
				setBackgroundBorder(null);
			} else {
				textLabel.setColor(0xffffff);
				marquee.setColor(0xffffff);
				marquee.setSelected(false);
				setBackgroundArgb(0xBB000000);
			}
		}
		revalidate();
	}
	
	/**
	 * animate panel for startup, timeout
	 */
	public final void layoutContent(int availWidth, int availHeight) {
		if (item == null) {
			// fast path for removed
			super.layoutContent(0, 0);
			return;
		}
		long current = System.currentTimeMillis();
		long startAge = current - startTime;
		long tail = endTime - current;
		// update if we have to delete the panel
		if (tail <= 0 && !hasFocus()) {
			setItem(null);
			super.layoutContent(0, 0);
			return;
		}
		
		// apply splash animation for the first 500ms
		super.layoutContent(availWidth, availHeight);
		panelHeight = getHeight();
		if (startAge < 500) {
			if (startAge >= 0) {
				// set height to factor of the age and object height
				int fullHeight = getHeight();
				int animHeight = ((int) ((startAge * fullHeight) / 500));
				setSize(getWidth(), animHeight);
				requestEvent(50);
			} else {
				// before start time, panel height is 0
				setSize(getWidth(), 0);
				// The next event waits until startTime is reached.
				requestEvent(-startAge);
			}
			return;
		}
		// panel is held until focus is removed
		if (!hasFocus()) {
			// start collapsing section if close to the tail
			if (tail <= 500) {
				// set height to factor of the age and object height
				int fullHeight = getHeight();
				int animHeight = ((int) ((tail * fullHeight) / 500));
				setSize(getWidth(), animHeight);
				requestEvent(50);
			} else {
				// wake up when the collapse phase starts
				requestEvent(tail - 500);
			}
		}
	}
	
	/**
	 * cut-off animation
	 */
	public final void paint(Graphics g, int x, int y, int w, int h) {
		if (reversed) {
			// During the animation, getHeight() is below panelHeight, so the content is shifted up
			// by the part not yet revealed. The offset is 0 once the panel is fully open.
			int offset = getHeight() - panelHeight;
			y += offset;
			h -= offset;
		}
		super.paint(g, x, y, w, h);
	}
	
	public final void requestRedraw(Screen screen) {
		screen.requestLayout();
	}
	
	/**
	 * shows the given chat entry and restarts the timeout
	 */
	public final void setItem(ChatEntry newItem) {
		ChatEntry oldItem = item;
		item = newItem;
		if (item != null) {
			long current = System.currentTimeMillis();
			// Replacing a shown item keeps startTime, so the panel does not slide in again.
			if (oldItem == null) {
				// set update time relative to now
				startTime = current;
			}
			// freeze for 5s, then animate 0.5s
			endTime = current + 5 * 1000 + 500;
		}
		
		// set up labels and avatar
		marquee.setContact(item);
		if (item != null) {
			// get display name and photo
			String displayName = ChatSessionManager.getInstance().getDisplayName(item.jid);
			textLabel.setText(displayName);
			// align right-to-left names to the right
			if (TextUtils2.startsWithRtl(displayName)) {
				textLabel.setAnchor(Graphics.TOP | Graphics.RIGHT);
			} else {
				textLabel.setAnchor(Graphics.TOP | Graphics.LEFT);
			}
			imageView.setPhotoKey(item.jid);
			
			// update default command
			if (pendingCmd != null) {
				setDefaultCommand(pendingCmd);
			}
		} else {
			// clear avatar fields
			textLabel.setText(null);
			imageView.setPhotoKey(null);
			
			// remove default command
			if (pendingCmd != null) {
				removeCommand(pendingCmd);
			}
		}
      revalidate();
	}
}
