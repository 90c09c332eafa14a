package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Cuts the chosen square out of the photo of a Contact2 into a temporary
 * picture (a PNG file), then has the PhotoLoader scale that picture for the
 * upload.
 */
final class PhotoDownloadThread extends SafeThread
{
	private static final byte[] SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};

	private final PhotoLoader loader;
	private final Contact2 contact;

	PhotoDownloadThread(PhotoLoader loader, Contact2 contact)
	{
		super("profile photo crop");
		this.loader = loader;
		this.contact = contact;
	}

	public final void execute()
	{
		try
		{
			Image cropped = crop(this.contact);
			String path = AppConstants.privateDirectory + "crop_" + System.currentTimeMillis() + ".png";

			writePng(cropped, path);
			this.contact.tempPath = path;

			AppUtils.logEntry(-5526401987126290347L, new Object[] {path, cropped.getWidth() + "", cropped.getHeight() + ""});
			this.loader.loadPhoto(this.contact);
		}
		catch(OutOfMemoryError e)
		{
			this.loader.onError(this.contact, "OutOfMemory");
		}
		catch(Throwable e)
		{
			this.loader.onError(this.contact, e.toString());
		}
		finally
		{
			PhotoLoader.decrementPending(this.loader);
		}
	}

	private static Image crop(Contact2 contact) throws IOException
	{
		FileConnection fc = null;
		InputStream in = null;
		Image photo;

		try
		{
			fc = AppUtils.openFileConnection(AppUtils.toEscapedUrl(contact.localPath), 1);
			in = fc.openInputStream();
			photo = Image.createImage(in);
		}
		finally
		{
			AppUtils.closeInput(in);
			AppUtils.closeConnection(fc);
		}

		int x = Math.max(Math.min(contact.offsetX, photo.getWidth() - 1), 0);
		int y = Math.max(Math.min(contact.offsetY, photo.getHeight() - 1), 0);
		int w = contact.targetWidth > 0 ? Math.min(contact.targetWidth, photo.getWidth() - x) : photo.getWidth() - x;
		int h = contact.targetHeight > 0 ? Math.min(contact.targetHeight, photo.getHeight() - y) : photo.getHeight() - y;

		return Image.createImage(photo, x, y, w, h, 0);
	}

	// An RGB PNG whose pixel data is deflated in stored blocks
	private static void writePng(Image image, String path) throws IOException
	{
		int w = image.getWidth();
		int h = image.getHeight();
		int rawLength = h * (1 + 3 * w);
		int blocks = (rawLength + 65534) / 65535;

		FileConnection fc = null;
		DataOutputStream out = null;

		try
		{
			fc = AppUtils.openFileForWrite(path);
			out = fc.openDataOutputStream();
			out.write(SIGNATURE);

			byte[] header = new byte[13];
			AppUtils.writeInt(header, w, 0);
			AppUtils.writeInt(header, h, 4);
			header[8] = 8;
			header[9] = 2;
			writeChunk(out, "IHDR", header);

			// one IDAT chunk: zlib header, stored blocks, adler-32
			Crc32Engine crc = new Crc32Engine();
			Checksum adler = new Checksum();
			byte[] type = "IDAT".getBytes();
			out.writeInt(2 + rawLength + 5 * blocks + 4);
			out.write(type);
			crc.update(type, 0, 4);
			write(out, crc, new byte[] {0x78, 0x01});

			int[] argb = new int[w];
			byte[] row = new byte[1 + 3 * w];
			int blockLeft = 0;
			int left = rawLength;

			for(int line = 0; line < h; ++line)
			{
				image.getRGB(argb, 0, w, 0, line, w, 1);

				for(int i = 0; i < w; ++i)
				{
					row[1 + 3 * i] = (byte) (argb[i] >> 16);
					row[2 + 3 * i] = (byte) (argb[i] >> 8);
					row[3 + 3 * i] = (byte) argb[i];
				}

				adler.update(row, 0, row.length);

				int done = 0;

				while(done < row.length)
				{
					if(blockLeft == 0)
					{
						blockLeft = Math.min(left, 65535);
						left -= blockLeft;
						write(out, crc, new byte[] {(byte) (left == 0 ? 1 : 0), (byte) blockLeft, (byte) (blockLeft >> 8),
							(byte) ~blockLeft, (byte) (~blockLeft >> 8)});
					}

					int n = Math.min(blockLeft, row.length - done);
					out.write(row, done, n);
					crc.update(row, done, n);
					done += n;
					blockLeft -= n;
				}
			}

			byte[] sum = new byte[4];
			AppUtils.writeInt(sum, (int) adler.getValue(), 0);
			write(out, crc, sum);
			out.writeInt((int) crc.getValue());

			writeChunk(out, "IEND", new byte[0]);
			out.flush();
		}
		finally
		{
			AppUtils.closeOutput(out);
			AppUtils.closeConnection(fc);
		}
	}

	private static void write(DataOutputStream out, Crc32Engine crc, byte[] data) throws IOException
	{
		out.write(data);
		crc.update(data, 0, data.length);
	}

	private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException
	{
		Crc32Engine crc = new Crc32Engine();
		byte[] name = type.getBytes();

		out.writeInt(data.length);
		write(out, crc, name);
		write(out, crc, data);
		out.writeInt((int) crc.getValue());
	}
}
