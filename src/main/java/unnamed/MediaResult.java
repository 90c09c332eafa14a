package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A profile picture in the TaskQueue's cache, at one size: the picture file
 * as read (null while it is being read, or when there is no picture), the
 * image scaled to the size, and the time the file was fetched.
 */
public final class MediaResult
{
	public final String key;
	public final int width;
	public final int height;

	public byte[] data;
	public Image image;
	public long timestamp;

	boolean loaded = false;
	long lastUse;

	// told once the picture is read
	final Vector listeners = new Vector(1);

	MediaResult(String key, int width, int height)
	{
		this.key = key;
		this.width = width;
		this.height = height;
	}
}
