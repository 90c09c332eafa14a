/*
 * Takes its message timestamp from the owning entry's sortTime, or the inherited value when owner
 * is null.
 */
package unnamed;

public final class FallbackMediaSource extends ChatId {
	private ChatEntry owner;

	public FallbackMediaSource(String key, byte saveData, ChatEntry owner) {
		super(key, saveData);

		this.owner = owner;
	}
	
	public final long getMsgTimestamp() {
		return this.owner != null ? this.owner.sortTime : super.getMsgTimestamp();
	}
}
