/*
 * Thread that calls the panel's play method away from the calling thread.
 */
package unnamed;

final class PlayStartTask extends SafeThread {
	private final VideoPlaybackPanel owner;

	PlayStartTask(VideoPlaybackPanel owner, String name, int priority) {
		super(name, 1);
		this.owner = owner;
	}

	public final void execute() {
		owner.play();
	}
}
