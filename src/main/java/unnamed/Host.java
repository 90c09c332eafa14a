package unnamed;

import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar of a screen and its options menu.
 *
 * It holds the commands of the screen and those of the focused widget (which the widgets attach
 * as their focus group). The right soft key gets the back command (level 2), the fire key the
 * default command of the focused widget, and the left soft key the one other command or, when
 * there are more, the options menu that lists them.
 */
public final class Host extends Widget {
	private static final int KEY_LEFT_SOFT = -6;
	private static final int KEY_RIGHT_SOFT = -7;
	private static final int KEY_FIRE = -5;
	private static final int KEY_UP = -1;
	private static final int KEY_DOWN = -2;

	private static final Font font = TextUtils2.smallBoldFont;
	private static WeakReference current = null;

	/** Closes the options menu; delivered to the listener like any other command. */
	public final MenuCommand exitCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
	private final MenuCommand optionsCommand = new MenuCommand(LangResources.getString(311), MenuCommand.PRIORITY_12, 0);

	private final boolean fullScreen;
	private final ComponentGroup commands = new ComponentGroup("", MenuCommand.PRIORITY_0, 0);

	// the open menu: its entries, or null when it is closed
	private Vector menu = null;
	private int selected = 0;

	private MenuCommand leftCommand;
	private MenuCommand centerCommand;
	private MenuCommand rightCommand;

	// key pressed on the bar whose release is still to come, and the touched part of the bar
	private int heldKey = 0;
	private int touchedKey = 0;

	public Host(boolean fullScreen) {
		super(0L);
		this.fullScreen = fullScreen;
		setFocus(true);
	}

	/* Commands */

	/**
	 * Adds a screen command.
	 *
	 * @param replace true to put it before a command of the same priority
	 */
	public final void addItem(MenuCommand command, boolean replace) {
		commands.addItem(command, replace);
		refresh();
	}

	public final void attachCommand(WidgetCommand command, boolean replace) {
		commands.addItem(command, replace);
		refresh();
	}

	public final void detachCommand(WidgetCommand command) {
		commands.removeItem(command);
		refresh();
	}

	public final void enableCommand(MenuCommand command, boolean enabled) {
		command.setEnabled(enabled);
		refresh();
	}

	/** The command selected in the open menu, or null. */
	public final MenuCommand getCurrentCommand() {
		Vector entries = menu;
		if (entries == null || selected < 0 || selected >= entries.size()) {
			return null;
		}
		return (MenuCommand) entries.elementAt(selected);
	}

	/**
	 * Works out the soft keys again and, with the menu open, fills it again: from the given
	 * group, or the screen's commands when it is null, keeping the given command selected or
	 * else selecting the entry at the given index.
	 */
	public final void updateCurrent(MenuCommand keep, ComponentGroup group, int index) {
		assignKeys();
		if (menu != null) {
			Vector entries = menuEntries(group);
			int found = keep != null ? entries.indexOf(keep) : -1;
			menu = entries;
			selected = found >= 0 ? found : Math.max(0, Math.min(index, entries.size() - 1));
			if (entries.isEmpty()) {
				menu = null;
			}
		}
		revalidate();
		repaint();
	}

	private void refresh() {
		updateCurrent(getCurrentCommand(), null, selected);
	}

	private void assignKeys() {
		leftCommand = centerCommand = rightCommand = null;
		int others = 0;
		MenuCommand other = null;
		for (int i = 0, n = commands.size(); i < n; i++) {
			MenuCommand c = commands.getItem(i);
			if (!c.isEnabled()) {
				continue;
			}
			if (centerCommand == null && c.priority.getBasePriority() == MenuCommand.PRIORITY_5) {
				centerCommand = c;
			} else if (rightCommand == null && c.priority.level == 2) {
				rightCommand = c;
			} else {
				others++;
				if (other == null) {
					other = c;
				}
			}
		}
		leftCommand = others > 1 ? optionsCommand : other;
	}

	/** The commands the menu lists: all enabled ones but those on the right soft key and fire key. */
	private Vector menuEntries(ComponentGroup group) {
		ComponentGroup source = group != null ? group : commands;
		Vector entries = new Vector();
		for (int i = 0, n = source.size(); i < n; i++) {
			MenuCommand c = source.getItem(i);
			if (c.isEnabled() && (group != null || (c != rightCommand && c != centerCommand))) {
				entries.addElement(c);
			}
		}
		return entries;
	}

	/** The bar never takes the focus from the content, and keeps its own commands attached. */
	public final boolean requestFocus(int code) {
		return false;
	}

	public final void setFocus(boolean focus) {
		super.setFocus(true);
	}

	/** True while the options menu is open. */
	public final boolean isActive() {
		return menu != null;
	}

	private void openMenu(ComponentGroup group) {
		Vector entries = menuEntries(group);
		if (entries.isEmpty()) {
			return;
		}
		menu = entries;
		selected = 0;
		revalidate();
		menuShown();
	}

	/** The menu opened or closed: the screen's text fields stop or go on taking the keys. */
	private void menuShown() {
		Screen screen = getScreen();
		if (screen != null) {
			Screen.refocusOn(screen, this);
		}
	}

	private void closeMenu() {
		if (menu != null) {
			menu = null;
			revalidate();
			menuShown();
			fire(exitCommand);
		}
	}

	/** Runs a command: hands it to the listener of the widget that owns it, or of this bar. */
	private boolean fire(MenuCommand command) {
		if (command == null || !command.isEnabled()) {
			return false;
		}
		if (command == optionsCommand) {
			openMenu(null);
			return true;
		}
		if (command instanceof ComponentGroup) {
			openMenu((ComponentGroup) command);
			return true;
		}
		Widget source = this;
		MenuCommand base = command;
		CommandListener2 listener = null;
		if (command instanceof WidgetCommand) {
			WidgetCommand fieldCommand = (WidgetCommand) command;
			source = fieldCommand.getOwner();
			base = fieldCommand.baseCommand;
			listener = fieldCommand.getListener2();
		}
		if (listener == null) {
			listener = Widget.getListenerOf(this);
		}
		return listener != null && listener.handleCommand(base, source);
	}

	/* Keys */

	/**
	 * Handles a key event before the screen does.
	 *
	 * @param keyData 1 pressed, 2 repeated, 3 released
	 * @return true if the key was used here
	 */
	public final boolean handleKeyEvent(int keyCode, int keyData) {
		if (keyData == 3) {
			boolean held = heldKey == keyCode;
			if (held) {
				heldKey = 0;
			}
			return held || menu != null;
		}
		if (menu != null) {
			if (keyCode == KEY_UP || keyCode == KEY_DOWN) {
				int n = menu.size();
				selected = (selected + (keyCode == KEY_UP ? n - 1 : 1)) % n;
				repaint();
			} else if (keyData == 1) {
				heldKey = keyCode;
				if (keyCode == KEY_RIGHT_SOFT) {
					closeMenu();
				} else if (keyCode == KEY_LEFT_SOFT || keyCode == KEY_FIRE) {
					runSelected();
				} else if (keyCode >= '1' && keyCode <= '9' && keyCode - '1' < menu.size()) {
					selected = keyCode - '1';
					runSelected();
				}
			}
			return true;
		}
		if (keyData != 1) {
			return heldKey == keyCode;
		}
		MenuCommand command = commandForKey(keyCode);
		if (command == null) {
			return false;
		}
		heldKey = keyCode;
		fire(command);
		return true;
	}

	private MenuCommand commandForKey(int keyCode) {
		switch (keyCode) {
		case KEY_LEFT_SOFT:
			return leftCommand;
		case KEY_RIGHT_SOFT:
			return rightCommand;
		case KEY_FIRE:
			return centerCommand;
		default:
			return null;
		}
	}

	private void runSelected() {
		MenuCommand command = getCurrentCommand();
		// a submenu (e.g. Mute) that a widget attached comes wrapped in its WidgetCommand
		MenuCommand base = command instanceof WidgetCommand ? ((WidgetCommand) command).baseCommand : command;
		menu = null;
		revalidate();
		menuShown();
		if (base instanceof ComponentGroup) {
			openMenu((ComponentGroup) base);
		} else {
			fire(command);
		}
	}

	/** Forgets a key held down, so that its release is not taken as used here. */
	public final void resetKeys() {
		heldKey = 0;
		touchedKey = 0;
	}

	/* Touch */

	public final Object handleEvent(int x, int y, int type, EventMask flags) {
		int barTop = getHeight() - barHeight();
		if (menu != null && y < barTop) {
			int row = y / rowHeight();
			if (row >= 0 && row < menu.size()) {
				selected = row;
				touchedKey = KEY_FIRE;
				repaint();
			}
			return this;
		}
		if (fullScreen || y < barTop) {
			return null;
		}
		int third = getWidth() / 3;
		touchedKey = x < third ? KEY_LEFT_SOFT : x >= getWidth() - third ? KEY_RIGHT_SOFT : KEY_FIRE;
		return menu != null || commandForKey(touchedKey) != null ? this : null;
	}

	/**
	 * Acts on a touch on a widget of the screen.
	 *
	 * @param eventType 0 pressed, 1 tapped, 2 long pressed
	 * @param actionType 1 for the press that starts a tap, 3 for the release
	 * @return true if a command of the widget was run or its menu opened
	 */
	public final boolean handleFieldAction(Widget target, int eventType, int actionType) {
		if (target == this) {
			if (eventType != 1) {
				return false;
			}
			int key = touchedKey;
			touchedKey = 0;
			if (menu != null) {
				if (key == KEY_FIRE) {
					runSelected();
				} else if (key == KEY_RIGHT_SOFT) {
					closeMenu();
				} else {
					runSelected();
				}
				return true;
			}
			return fire(commandForKey(key));
		}
		if (eventType == 1) {
			return fire(target.findEffectiveDefaultCommand());
		}
		if (eventType == 2) {
			ComponentGroup group = new ComponentGroup(target.toString(), MenuCommand.PRIORITY_0, 0);
			target.dispatchCommands(group);
			if (group.size() == 0) {
				return false;
			}
			openMenu(group);
			return menu != null;
		}
		return eventType == 0 && actionType == 1 && target.findEffectiveDefaultCommand() != null;
	}

	/* Layout and painting */

	private int barHeight() {
		return fullScreen ? 0 : font.getHeight() + 8;
	}

	private int rowHeight() {
		return font.getHeight() + 10;
	}

	public final void layoutContent(int maxWidth, int maxHeight) {
		int height = barHeight();
		if (menu != null) {
			height += menu.size() * rowHeight();
		}
		setSize(maxWidth, Math.min(height, maxHeight));
	}

	public final void onShow() {
		current = new WeakReference(this);
	}

	public final void paint(Graphics g, int x, int y, int width, int height) {
		Bounds clip = GraphicsClipUtil.clipToRect(g, x, y, width, height);
		g.setFont(font);
		int barTop = y + getHeight() - barHeight();
		Vector menu = this.menu; // the menu may change while it is drawn
		if (menu != null) {
			int rowH = rowHeight();
			g.setColor(0xFFFFFF);
			g.fillRect(x, y, getWidth(), barTop - y);
			for (int i = 0, n = menu.size(); i < n; i++) {
				MenuCommand c = (MenuCommand) menu.elementAt(i);
				int rowY = y + i * rowH;
				if (i == selected) {
					ImageAssets.activeGradientImage.draw(g, x, rowY, getWidth(), rowH);
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x505350);
				}
				TextUtils2.drawLabel(g, c.labelText, x + 8, rowY + 5, getWidth() - 16, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (!fullScreen) {
			g.setColor(0x2E2E2E);
			g.fillRect(x, barTop, getWidth(), barHeight());
			g.setColor(0xFFFFFF);
			int third = getWidth() / 3;
			int textY = barTop + 4;
			MenuCommand left = menu != null ? optionsCommand : leftCommand;
			MenuCommand right = menu != null ? exitCommand : rightCommand;
			MenuCommand center = menu != null ? null : centerCommand;
			if (left != null) {
				TextUtils2.drawLabel(g, left.labelText, x + 4, textY, third - 4, Graphics.TOP | Graphics.LEFT);
			}
			if (center != null) {
				TextUtils2.drawLabel(g, center.labelText, x + getWidth() / 2, textY, third, Graphics.TOP | Graphics.HCENTER);
			}
			if (right != null) {
				TextUtils2.drawLabel(g, right.labelText, x + getWidth() - 4, textY, third - 4, Graphics.TOP | Graphics.RIGHT);
			}
		}
		GraphicsClipUtil.setClip(g, clip);
	}

	/** Logs the commands of the screen shown last, for a crash report. */
	public static void dumpState() {
		Host host = current != null ? (Host) current.get() : null;
		if (host == null) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0, n = host.commands.size(); i < n; i++) {
			sb.append(host.commands.getItem(i)).append(';');
		}
		AppUtils.logEntry(-2381956204876935117L, new Object[] { String.valueOf(host.menu != null), sb.toString() });
	}
}
