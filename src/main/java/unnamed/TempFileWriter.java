/*
 * Has two separate jobs. An instance replaces any existing base + ".tmp" file with a new empty one
 * and keeps the file connection and output streams for close to release. parseCommonMessage
 * decodes a byte buffer with DataDecoder into a two-element name/value array.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

public final class TempFileWriter
{

	public TempFileWriter(String s) throws IOException
	{
		baseName = s;
		file = FileUtil.openFile((new StringBuffer()).append(s).append(".tmp").toString());
		if (file.exists())
		{
			file.delete();
		}
		file.create();
	}

	/**
	 * A null writer is ignored. The streams are closed before the file connection they write to.
	 */
	public static void close(TempFileWriter tempfilewriter)
	{
		if (tempfilewriter != null)
		{
			FileUtil.closeQuietly(tempfilewriter.output);
			FileUtil.closeQuietly(tempfilewriter.dataOutput);
			FileUtil.closeQuietly(tempfilewriter.file);
		}
	}

	public TempFileWriter()
	{
		
	}

	/**
	 * Decodes the first i bytes. The outer name must be "Common" and the inner one "Error" or
	 * "ProtocolVersion", the latter only when the next field has type 10 and is named version or
	 * versions. Names are compared without regard to case, field names exactly. The result is
	 * {"Error", text} or {"ProtocolVersion", text}.
	 */
	public static String[] parseCommonMessage(byte abyte0[], int i)
	{
		String as[];
		try
		{
			DataDecoder datadecoder = new DataDecoder("Conv-BEB", abyte0, 0, i);
			datadecoder.getStart(14);
			if (datadecoder.getString(13).equalsIgnoreCase("Common"))
			{
				datadecoder.getStart(14);
				String s;
				if ((s = datadecoder.getString(13)).equalsIgnoreCase("Error"))
				{
					String s1 = datadecoder.getString(10);
					as = (new String[] {
						"Error", s1
					});
				} else
				if (s.equalsIgnoreCase("ProtocolVersion") && datadecoder.getType() == 10 && (datadecoder.getName().equals("version") || datadecoder.getName().equals("versions")))
				{
					String s2 = datadecoder.getString(10);
					as = (new String[] {
						"ProtocolVersion", s2
					});
				} else
				{
					as = null;
				}
			} else
			{
				as = null;
			}
			// Both nested levels are closed even when the result is already null. An IOException
			// here also discards a decoded result.
			datadecoder.getEnd(14);
			datadecoder.getEnd(14);
		}
		catch (IOException _ex)
		{
			as = null;
		}
		// Unrecognised content and decode errors both end here as IllegalArgumentException, never
		// as a null return.
		if (as == null)
		{
			throw new IllegalArgumentException("Invalid common message");
		} else
		{
			return as;
		}
	}

	String baseName;
	FileConnection file;
	OutputStream output;
	DataOutputStream dataOutput;
}
