/*
 * Runs the staged processing of a contact photo through one shared loader built on RequestQueue. A
 * local photo is read and queued first. When that result arrives, the contact is switched to
 * remote, its crop box may be rescaled to the file, and a PhotoDownloadThread is started. Later
 * results store a thumbnail, may queue a 640-pixel scaled copy, and end in a FileSaveRequest on
 * MainController. pendingCount counts started threads, so the loader is idle only when both the
 * queue and those threads are done.
 */
package unnamed;

public final class PhotoLoader extends RequestQueue
{
	private final ChatDatabase dataSource;
	private boolean active = false;
	private Defaults fallbackIcon = null;
	private int pendingCount = 0;
	
	private static PhotoLoader instance = null;

	private PhotoLoader(ChatDatabase dataSource)
	{
		this.dataSource = dataSource;
	}
	
	synchronized void loadPhoto(Contact2 contact)
	{
		if (contact.isLocal)
		{
			AppUtils.logEntry(5721163954678687388L,
				new Object[] {contact.localPath});
			MediaEntry2 entry = MediaCache2.readFile(contact.localPath);
			// The decoded width and height are recorded as the two sides, and onDownloaded
			// compares them with the next file it reads.
			Contact2.setMinSide(contact, entry.width);
			Contact2.setMaxSide(contact, entry.height);
			String tag = Defaults.photoTypeTag;
			PhotoResultListener response = new PhotoResultListener(this, contact, true);
			enqueue(contact.localPath, 100, 69, tag, response);
		}
		else
		{
			AppUtils.logEntry(5575295415592180637L,
				new Object[] {contact.tempPath});

			int maxSize = 96;
			int quality = 80;
			String tag = Defaults.photoTypeTag;		
			PhotoResultListener response = new PhotoResultListener(this, contact, false);
			enqueueScaled(AppUtils.toEscapedUrl(contact.tempPath), maxSize,
				maxSize, quality, tag, response);
		}
	}

	private synchronized void startWorker(Contact2 contact)
	{
		PhotoDownloadThread thread = new PhotoDownloadThread(this, contact);
		pendingCount++;
		thread.start();
	}
	
	/**
	 * A call carrying a loader other than the current one is ignored, so a thread from a released
	 * loader cannot change a newer loader's count.
	 */
	static synchronized void decrementPending(PhotoLoader cached)
	{
		if (instance == null || instance != cached)
		{
			return;
		}
		
		instance.pendingCount--;
	}
	
	protected final synchronized boolean isIdle()
	{
		boolean done = (super.isIdle() && pendingCount <= 0);
		
		return done;
	}

	/**
	 * Creates the shared loader on first use; while it exists, the dataSource passed by later
	 * calls is ignored.
	 */
	public static synchronized void request(Contact2 contact, ChatDatabase dataSource)
	{
		if (instance == null)
		{
			instance = new PhotoLoader(dataSource);
		}
	
		if (contact.isLocal)
		{
			instance.loadPhoto(contact);
		}
		else
		{
			instance.startWorker(contact);
		}
	}

	static synchronized void releaseIfUnused(PhotoLoader cached)
	{
		if (instance == null || instance != cached)
		{
			return;
		}
	
		if (instance.closeIfIdle())
		{
			instance = null;
			AppUtils.logEntry(1192788998911736430L,
				new Object[0]);
		}
	}	
	
	public final void onDownloaded(Contact2 contact,
		boolean lastPhoto, String result)
	{
		synchronized(this)
		{
			String resultPath = AppUtils.toEscapedUrl(result);
	
			int maxSize;
			int quality;

			if (contact.isLocal)
			{
				AppUtils.logEntry(1749238318172876388L,
					new Object[0]);
				contact.localPath = resultPath;
				contact.isLocal = false;
			
				{
					boolean landscapeOriginal = false;
					MediaEntry2 entry = MediaCache2.readFile(resultPath);
					AppUtils.logEntry(-7890390386637608680L,
						new Object[] {String.valueOf(entry.width),
						String.valueOf(entry.height),
						String.valueOf(entry.sampledWidth), String.valueOf(entry.sampledHeight)});

					// When the first recorded side is the smaller one and the file read now is
					// taller than wide, the two sides are exchanged before the width test below.
					if (Contact2.getMinSide(contact) < Contact2.getMaxSide(contact))
					{
						landscapeOriginal = true;
					}

					if (landscapeOriginal && entry.height > entry.width)
					{
						int temp = Contact2.getMinSide(contact);
						Contact2.setMinSide(contact, Contact2.getMaxSide(contact));
						Contact2.setMaxSide(contact, temp);
					}

					// A file narrower than the recorded second side makes fitSize scale the crop
					// box down to the file's width.
					if (entry.width < Contact2.getMaxSide(contact))
					{
						AppUtils.logEntry(4187587007494913811L,
							new Object[] {String.valueOf(Contact2.getMaxSide(contact)),
							String.valueOf(entry.width)});
						fitSize(contact, entry);
						AppUtils.logEntry(3935110068159326157L,
							new Object[] {String.valueOf(contact.offsetX),
							String.valueOf(contact.offsetY), String.valueOf(contact.targetWidth),
							String.valueOf(contact.targetHeight)});
					}
				}
			
				startWorker(contact);
				// Returning here skips releaseIfUnused, which leaves the loader in place for the
				// worker just started.
				return;
			}
			else if (!lastPhoto)
			{
				contact.thumbPath = resultPath;
			
				// If either target side is above 640, a scaled copy of the temp file is queued as
				// a further stage; otherwise the temp file itself is saved as the media.
				if (contact.targetWidth > 640 || contact.targetHeight > 640)
				{
					maxSize = 640;
					quality = 80;
					String photoTag = Defaults.photoTypeTag;
					PhotoResultListener response
						= new PhotoResultListener(this, contact, true);
					enqueueScaled(AppUtils.toEscapedUrl(contact.tempPath), maxSize, maxSize,
						quality, photoTag, response);
				}
				else
				{
					AppUtils.logEntry(-3548462337334672605L,
						new Object[0]);
					contact.mediaPath = AppUtils.toEscapedUrl(contact.tempPath);
					contact.tempPath = AppUtils.toEscapedUrl(contact.tempPath);
					FileSaveRequest fileRequest
						= new FileSaveRequest(contact, dataSource);
					MainController.getInstance().enqueue(fileRequest);
				}
			}
			else
			{
				contact.mediaPath = resultPath;
				contact.tempPath = AppUtils.toEscapedUrl(contact.tempPath);
				FileSaveRequest fileRequest = new FileSaveRequest(contact, dataSource);
				MainController.getInstance().enqueue(fileRequest);
			}
		}

		releaseIfUnused(this);
	}

	/**
	 * Shows error 353 when stringsDiffer finds no difference from "OutOfMemory". For either
	 * Defaults marker on a non-local contact, it uploads a crash log with the local file attached
	 * and shows 329; anything else shows 328 with the message. It then deletes the temp file,
	 * releases the loader if idle, and tells MainController the request is done.
	 */
	public final void onError(Contact2 context, String message)
	{
		AppUtils.logEntry(-5760480204507765629L,
			new Object[] {message});

		if (!AppUtils.stringsDiffer(message, "OutOfMemory"))
		{
			MainController.getInstance().showError(353, null);
		}
		else if ((!AppUtils.stringsDiffer(message, Defaults.errorMarkerOne)
			|| !AppUtils.stringsDiffer(message, Defaults.errorMarkerTwo))
			&& !context.isLocal)
		{
			CrashLogReporter logReporter = CrashLogReporter.create("cropper", message,
				null, false);
			logReporter.addAttachment(context.localPath, "crop.jpg", "image/jpeg");
			logReporter.startUpload(true);
			
			MainController.getInstance().showError(329, null);
		}
		else
		{
			MainController.getInstance().showError(328, message);
		}

		AppUtils.deleteFile(AppUtils.toEscapedUrl(context.tempPath));

		releaseIfUnused(this);

		MainController.getInstance().onRequestDone(context.requestId);
	}

	/**
	 * Maps a coordinate from the targetSize scale to originalSize and rounds it down to a multiple
	 * of align. For example, 300 with 1200 over 1600 and align 4 gives 225, then 224. targetSize
	 * and align must not be zero.
	 */
	private int roundedScale(int initial, int originalSize, int targetSize, int align)
	{
		initial = initial * originalSize / targetSize;
		initial = initial - initial % align;

		return initial;
	}

	private void fitSize(Contact2 contact, MediaEntry2 entry)
	{
		contact.targetWidth = roundedScale(contact.targetWidth, entry.width,
			Contact2.getMaxSide(contact), entry.sampledWidth);
		contact.targetHeight = roundedScale(contact.targetHeight, entry.width,
			Contact2.getMaxSide(contact), entry.sampledHeight);
		contact.offsetX = roundedScale(contact.offsetX, entry.width,
			Contact2.getMaxSide(contact), entry.sampledWidth);
		contact.offsetY = roundedScale(contact.offsetY, entry.width,
			Contact2.getMaxSide(contact), entry.sampledHeight);

		// Enforces a minimum side of 192, and if the widened box then runs past the file edge,
		// pulls the offset back. For example, width 1000 with offset 900 gives shear -92 and
		// offset 808.
		if (contact.targetWidth < 192)
		{
			contact.targetWidth = 192;
			int shear = entry.width - (contact.targetWidth
				+ contact.offsetX);

			if (shear < 0)
			{
				contact.offsetX = contact.offsetX + shear;
			}
		}

		if (contact.targetHeight < 192)
		{
			contact.targetHeight = 192;
			int shear = entry.height - (contact.targetHeight
				+ contact.offsetY);

			if (shear < 0)
			{
				contact.offsetY = contact.offsetY + shear;
			}
		}
	}
}
