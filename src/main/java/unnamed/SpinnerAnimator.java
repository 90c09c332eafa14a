package unnamed;

/**
 * Turns the spinner that the main screen's Chats tab shows while the chats
 * load: repaints the tab strip until the tab shows its icon again.
 */
final class SpinnerAnimator extends SafeThread {
	private final ImageItem spinner;

	SpinnerAnimator(ImageItem spinner) {
		super("chats tab spinner");
		this.spinner = spinner;
	}

	public final void execute() throws InterruptedException {
		Screen screen = this.spinner.getScreen();
		if (!(screen instanceof MainScreen)) {
			return;
		}
		MainScreen mainScreen = (MainScreen) screen;
		while (mainScreen.overlay == this.spinner) {
			mainScreen.tabStrip.repaint();
			Thread.sleep(100L);
		}
		mainScreen.tabStrip.repaint();
	}
}
