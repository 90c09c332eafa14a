package unnamed;

/** One tick of a RefreshTimer. */
final class RefreshTimerTask extends SafeTimerTask {
	private final RefreshTimer owner;

	RefreshTimerTask(RefreshTimer owner) {
		super("main screen refresh", 1);
		this.owner = owner;
	}

	protected final void execute() {
		this.owner.tick();
	}
}
