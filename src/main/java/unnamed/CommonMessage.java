/*
 * Holds a common message's type and flags, and parses a common event read through BebReader into a
 * two-element array of kind and value.
 */
package unnamed;

import java.io.IOException;

public final class CommonMessage
{
	public byte messageType = 0;
	public boolean hasEvent = false;
	public boolean hasCommon = false;

	protected CommonMessage()
	{
	}

	public final void copyFrom(CommonMessage source)
	{
		messageType = source.messageType;
		hasEvent = source.hasEvent;
		hasCommon = source.hasCommon;
	}

	/**
	 * Type 1 is complete once hasEvent is set and type 2 once hasCommon is set; any other type is
	 * never complete.
	 */
	public final boolean isComplete()
	{
		if (messageType == 1 && hasEvent || messageType == 2 && hasCommon)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns {"Error", status text} or {"ProtocolVersion", version text}; any other message name,
	 * a version element of another type or name, or a read failure throws
	 * IllegalArgumentException.
	 */
	public static String[] parseCommonMessage(byte[] xml, int length)
	{
		String[] status = null;

		try
		{
			if (false)
			{
				throw (ServiceException)null;
			}
			else if (false)
			{
				throw new IOException();
			}
			else
			{
				BebReader reader;
				(reader = new BebReader(xml, 0, length)).expectElement("event", 14);
				if (reader.expectName("name").getAsciiString().equalsIgnoreCase("Common"))
				{
					reader.expectElement("message", 14);
					String name;
					if ((name = reader.expectName("name").getAsciiString()).equalsIgnoreCase("Error"))
					{
						String errorText = reader.expectName("status").getString();
						status = new String[2];
						status[0] = "Error";
						status[1] = errorText;
					}
					else
					{
						BebElement field;
						if (name.equalsIgnoreCase("ProtocolVersion")
							&& (field = reader.nextElement()) != null
							&& field.type == 10
							&& (field.name.equals("version") || field.name.equals("versions")))
						{
							String versionText = field.getString();
							status = new String[2];
							status[0] = "ProtocolVersion";
							status[1] = versionText;
						}
					}
				}

				// Closing message and event elements must follow; if reading them fails, any
				// result found is discarded.
				reader.expectElement("message", -2);
				reader.expectElement("event", -2);
			}
		}
		catch (ServiceException e)
		{
			status = null;
		}
		catch (IOException e)
		{
			status = null;
		}

		if (status == null)
		{
			throw new IllegalArgumentException("Invalid common message");
		}
		else
		{
			return status;
		}
	}
}
