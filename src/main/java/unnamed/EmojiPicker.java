/*
 * Builds the emoji picker from three children: a tab strip of icons, a coloured separator, and a
 * bordered container that holds the emoji grid and starts with focus. Images and colours are
 * static and loaded once at class initialisation. Each key goes to the children first. When they
 * consume it, the separator colours follow whether the tab strip has focus. Otherwise codes 5 and
 * 2 move the grid one tab forward or back.
 */
package unnamed;

public final class EmojiPicker extends Container implements TabSelectionListener {
	private final TabStrip tabBar;
	private static ImageSprite backgroundImage;
	private static ImageSprite gradientImage;
	private static int[] normalColors;
	private static int[] focusColors;
	private static ImageSprite[] tabIcons;
	static {
		backgroundImage = new ImageSprite(
			"/565-emoji-picker-rounded-background-drop-shadow.png",
			0,
			5,
			8,
			5
		);
		gradientImage = new ImageSprite(
			"/565-all-sizes-emoji-gradient.png",
			80,
			0,
			true,
			true
		);
		normalColors = new int[] {
			15790320,
			14869219,
			16382458
		};
		// The first colour depends on the screen width seen at class load.
		focusColors = new int[] {
			TabStrip.focusColor(Screen.isWideScreen()),
			14869219,
			16382458
		};
		tabIcons = new ImageSprite[] {
			new ImageSprite("/565-emoji-recent-tab-icon-h.png"),
			new ImageSprite("/565-emoji-smile-tab-icon-h.png"),
			new ImageSprite("/565-emoji-flower-tab-icon-h.png"),
			new ImageSprite("/565-emoji-bell-tab-icon-h.png"),
			new ImageSprite("/565-emoji-car-tab-icon-h.png"),
			new ImageSprite("/565-emoji-number-tab-icon-h.png")
		};
	}

	/**
	 * Holds one entry per tab icon, all left null.
	 */
	private static String[] tabCount = new String[tabIcons.length];
	private static int[] tabSizes = new int[] {
		7, 1, 1
	};
	private final Separator highlight;
	public final EmojiGrid emojiGrid;

	public EmojiPicker(boolean wide) {
		super(0L, true);

		ImageSprite[] displayIcons = tabIcons;
		// Right-to-left languages show the same icons in reverse order; the shared tabIcons array
		// is left untouched.
		if (DeviceInfo2.isRtlLanguage()) {
			displayIcons = 
				new ImageSprite[tabIcons.length];
			for (int j = 0; j < tabIcons.length; j++) {
				displayIcons[j] = tabIcons[tabIcons.length - 1 - j];
			}
		}
		emojiGrid = new EmojiGrid(2L, wide);
		tabBar = new TabStrip(
			1L,
			tabCount,
			emojiGrid.getCurrentIndex(),
			false,
			true
		);
		tabBar.setIcons(displayIcons);
		tabBar.setTabListener((TabSelectionListener) this);
		tabBar.setSelectedIndex(0);
		tabBar.setLocation(0, 0);
		tabBar.setCyclic(false);
		add((Widget) tabBar);
		highlight = new Separator(
			tabSizes,
			normalColors
		);
		add(highlight);
		Container g;
		(g = new Container(12L, true))
			.setBackgroundBorder(backgroundImage);
		g.setMargins(0, -3, -5, -2);
		g.setMargins2(8, 11, 17, 10);
		add(g);
		emojiGrid.setAnchor(wide ? 17 : 6);
		g.add(emojiGrid);
		g.setFocusedChild(emojiGrid);
		setFocusedChild(g);
		setMargins2(
			4,
			wide ? 6 : 8,
			4,
			wide ? 6 : 8
		);
		setBackgroundBorder(gradientImage);
	}

	public final void selectTab(int tab) {
		emojiGrid.select(tab, false);
	}

	/**
	 * Returns true when the key was used.
	 */
	public final boolean handleKey(int code) {
		if (super.handleKey(code)) {
			highlight.setColors(
				tabBar.hasFocus() ? focusColors : normalColors
			);
			return true;
		} else if (code == 5) {
			emojiGrid.select(
				tabBar.getNextIndex(1),
				true
			);
		} else if (code == 2) {
			emojiGrid.select(
				tabBar.getNextIndex(-1),
				true
			);
		} else {
			return false;
		}
		super.handleKey(0);
		return true;
	}
}
