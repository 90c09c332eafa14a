package unnamed;

/**
 * On phones without touch, reloads the list of the main screen once the
 * selection has rested on a row for a moment, so that the rows then shown
 * (their pictures and status) are brought up to date.
 */
final class RefreshTimer {
	private static final long PERIOD = 1000L;

	private final MainScreen screen;
	private SafeTimer timer;
	private int targetIndex = -1;
	private int checkedIndex = -1;
	private int refreshedIndex = -1;

	RefreshTimer(MainScreen screen) {
		this.screen = screen;
	}

	public final synchronized void start() {
		if (this.timer != null) {
			return;
		}
		this.timer = new SafeTimer("main screen refresh", 1);
		this.timer.schedule(new RefreshTimerTask(this), PERIOD, PERIOD);
	}

	public final synchronized void stop() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	/** The row the selection is on, -1 when the shown tab needs no refresh. */
	public final synchronized void setTargetIndex(int index) {
		this.targetIndex = index;
	}

	final void tick() {
		int index;
		synchronized (this) {
			index = this.targetIndex;
			if (index < 0 || index != this.checkedIndex) {
				this.checkedIndex = index;
				return;
			}
			if (index == this.refreshedIndex) {
				return;
			}
			this.refreshedIndex = index;
		}
		this.screen.contentView.reload();
	}
}
