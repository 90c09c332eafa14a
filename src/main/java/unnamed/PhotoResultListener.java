package unnamed;

/**
 * Passes the result of scaling a picture of a Contact2 back to the
 * PhotoLoader: last is true for the picture to upload, false for the
 * thumbnail (or the first scaling of a chosen photo).
 */
final class PhotoResultListener implements ResultCallback
{
	private final PhotoLoader loader;
	private final Contact2 contact;
	private final boolean last;

	PhotoResultListener(PhotoLoader loader, Contact2 contact, boolean last)
	{
		this.loader = loader;
		this.contact = contact;
		this.last = last;
	}

	public final void onSuccess(String result)
	{
		this.loader.onDownloaded(this.contact, this.last, result);
	}

	public final void onFailure(String error)
	{
		this.loader.onError(this.contact, error);
	}
}
