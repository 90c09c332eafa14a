package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The cache of profile pictures shown in lists and screens, and the thread
 * that reads them: a picture asked for at a size is read from the profile
 * pictures folder on that thread, scaled, kept, and the ActionListeners
 * that asked for it are told. Other work can be run on the thread too.
 */
public final class TaskQueue extends SafeThread
{
	// pictures kept beyond this many are dropped, the least used first
	private static final int MAX_PICTURES = 40;

	private final Vector tasks = new Vector();

	// key -> Vector of MediaResult, one for each size
	private final Hashtable pictures = new Hashtable();
	private int pictureCount = 0;

	public TaskQueue()
	{
		super("profile pictures");
		this.start();
	}

	// The key of the picture of a jid: its name in the profile pictures folder
	public static String toKey(String jid)
	{
		return jid;
	}

	public final void submit(Runnable task)
	{
		synchronized(this.tasks)
		{
			this.tasks.addElement(task);
			this.tasks.notify();
		}
	}

	public final void execute() throws InterruptedException
	{
		while(true)
		{
			Runnable task;

			synchronized(this.tasks)
			{
				while(this.tasks.isEmpty())
				{
					this.tasks.wait();
				}

				task = (Runnable) this.tasks.elementAt(0);
				this.tasks.removeElementAt(0);
			}

			try
			{
				task.run();
			}
			catch(Throwable t)
			{
				AppUtils.logEntry(7019375409338419683L, new Object[] {task + "", t});
			}
		}
	}

	/**
	 * The picture for the key at the size. A picture not yet in the cache is
	 * read on the thread; listener is told when it is there, and owner gets
	 * the result for the jid. The result has no data while it is read or if
	 * there is no picture.
	 */
	public final MediaResult fetch(String key, int width, int height, ActionListener listener, String jid, ChatSessionManager owner)
	{
		MediaResult result;
		boolean load = false;

		synchronized(this.pictures)
		{
			result = find(key, width, height);

			if(result == null)
			{
				result = new MediaResult(key, width, height);
				Vector sizes = (Vector) this.pictures.get(key);

				if(sizes == null)
				{
					sizes = new Vector(1);
					this.pictures.put(key, sizes);
				}

				sizes.addElement(result);
				++this.pictureCount;
				load = true;
			}

			result.lastUse = System.currentTimeMillis();

			if(!result.loaded && listener != null && !result.listeners.contains(listener))
			{
				result.listeners.addElement(listener);
			}
		}

		if(load)
		{
			this.submit(new PictureLoad(this, result, jid, owner));
		}

		return result;
	}

	/** The picture of the key changed: its sizes are dropped from the cache, to be read again when next shown. */
	public final void forget(String key)
	{
		synchronized(this.pictures)
		{
			Vector sizes = (Vector) this.pictures.remove(key);

			if(sizes != null)
			{
				this.pictureCount -= sizes.size();
			}
		}
	}

	// The results for the key, at all sizes
	public final Vector findResults(String key)
	{
		synchronized(this.pictures)
		{
			Vector sizes = (Vector) this.pictures.get(key);
			Vector copy = new Vector(sizes != null ? sizes.size() : 0);

			for(int i = 0; sizes != null && i < sizes.size(); ++i)
			{
				copy.addElement(sizes.elementAt(i));
			}

			return copy;
		}
	}

	// True if what is known of the picture of the key came from the server less than a week ago
	public final boolean isFresh(String key)
	{
		return ChatSessionManager.getInstance().getStore().isFresh(key);
	}

	// Before a page of list rows asks for pictures: drops the least used pictures beyond the limit
	public final void prepare()
	{
		synchronized(this.pictures)
		{
			while(this.pictureCount > MAX_PICTURES)
			{
				MediaResult oldest = null;

				for(Enumeration e = this.pictures.elements(); e.hasMoreElements();)
				{
					Vector sizes = (Vector) e.nextElement();

					for(int i = 0; i < sizes.size(); ++i)
					{
						MediaResult r = (MediaResult) sizes.elementAt(i);

						if(r.loaded && (oldest == null || r.lastUse < oldest.lastUse))
						{
							oldest = r;
						}
					}
				}

				if(oldest == null)
				{
					return;
				}

				this.drop(oldest);
			}
		}
	}

	private void drop(MediaResult result)
	{
		Vector sizes = (Vector) this.pictures.get(result.key);

		if(sizes != null && sizes.removeElement(result))
		{
			--this.pictureCount;

			if(sizes.isEmpty())
			{
				this.pictures.remove(result.key);
			}
		}
	}

	private MediaResult find(String key, int width, int height)
	{
		Vector sizes = (Vector) this.pictures.get(key);

		for(int i = 0; sizes != null && i < sizes.size(); ++i)
		{
			MediaResult r = (MediaResult) sizes.elementAt(i);

			if(r.width == width && r.height == height)
			{
				return r;
			}
		}

		return null;
	}

	// Reads the picture of a result on the thread
	static void load(TaskQueue queue, MediaResult result, String jid, ChatSessionManager owner)
	{
		String path = ChatSessionManager.getInstance().getStore().profPicPath(result.key);
		long time = AppUtils.getFileLastModified(path);
		byte[] data = null;
		Image image = null;

		if(time != 0L)
		{
			data = AppUtils.readFileBytesQuietly(path);

			if(data.length == 0)
			{
				data = null;
			}
			else
			{
				try
				{
					image = ImageUtil.scaleImageAspect(Image.createImage(data, 0, data.length), result.width, result.height, true);
				}
				catch(Throwable t)
				{
					AppUtils.logEntry(-6246380119838744310L, new Object[] {AppUtils.maskJid(result.key), t.toString()});
					data = null;
				}
			}
		}

		Vector listeners;

		synchronized(queue.pictures)
		{
			result.data = data;
			result.image = image;
			result.timestamp = time;
			result.loaded = true;
			listeners = result.listeners;
		}

		if(owner != null)
		{
			owner.updateMedia(jid, result);
		}

		for(int i = 0; i < listeners.size(); ++i)
		{
			((ActionListener) listeners.elementAt(i)).refresh();
		}

		listeners.removeAllElements();
	}
}
