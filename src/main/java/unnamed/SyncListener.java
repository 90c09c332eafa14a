package unnamed;

public interface SyncListener {

	public void onStart(int jobs);

	public void onResult(SyncJob job, boolean success, boolean more, byte status2, String phone);

	public void onMessage(boolean blocked, byte status2, String phone);

	public void onEnd(int skipped);

	public void onFailure(SyncJob job, boolean silent, boolean more, byte status2, String phone);
}
