package unnamed;

/**
 * One entry of the trace log: the time, the numeric id and the arguments, made into its line of text
 * when it is logged (so that later changes of the arguments do not show).
 */
public final class LogRecord
{
	/** When the entry was logged. */
	public final long timestamp;

	/** True if the writer should write the pending entries out now, rather than with a later batch. */
	public final boolean active;

	/** The line as written to the log file, UTF-8. */
	private final byte[] bytes;

	/** Length of the argument texts. */
	private final int payload;

	public LogRecord(long id, Object[] args, boolean active)
	{
		this.timestamp = System.currentTimeMillis();
		this.active = active;
		StringBuffer line = new StringBuffer(64);
		line.append(TimeFormatter2.formatFullDateTime(timestamp)).append(' ').append(id);
		int length = 0;
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				String text = String.valueOf(args[i]);
				length += text.length();
				line.append(" [").append(text).append(']');
			}
		}
		line.append('\n');
		this.payload = length;
		this.bytes = AppUtils.encodeUtf8(line.toString(), true);
	}

	/** The size of the arguments, counted against the writer's queue limits. */
	public final int payloadLength()
	{
		return payload;
	}

	/** The size of the line in the log file. */
	public final int encodedSize()
	{
		return bytes.length;
	}

	/** The line as written to the log file. */
	final byte[] getBytes()
	{
		return bytes;
	}

	public final String toString()
	{
		return AppUtils.decodeUtf8(bytes, false);
	}
}
