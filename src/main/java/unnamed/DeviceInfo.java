/*
 * Static helpers for device and network facts read from system properties, plus string helpers for
 * URL escaping, splitting and whitespace tests. A static initializer probes once for optional
 * platform classes and sets the SHA-1 and multi-SIM flags that getNetworkId, getActiveSimSlot and
 * getImeiHash consult. The operator code and the IMEI hash are cached in static fields after the
 * first successful read, and refreshNetworkState clears the operator. Constructing the single
 * instance registers it with ConnectionMonitor as a SIM listener.
 */
package unnamed;

import com.nokia.mid.s40.sim.MultiSIMUtils;

import java.io.IOException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public final class DeviceInfo implements SimListener
{
	private static final boolean hasSha1;
	private static final boolean multiSim;
	private static final boolean hasMultiSimUtils;
	private static final char[] whitespaceChars = new char[] {' ', '\t', '\n', '\r'};
	private static String wlanAccessType = "wlan";
	
	private static String imeiHash = null;
	private static String rmCode = null;
	
	private DeviceInfo()
	{
		ConnectionMonitor.getInstance().addListener(this);
	}
	
	public static boolean isWlanNetwork()
	{
		String accessType = System.getProperty("com.nokia.network.access");
		boolean result = false;
		
		if (!isBlank(accessType) && wlanAccessType.equals(accessType))
		{
			result = true;
		}
		
		return result;
	}

	/**
	 * Escapes reserved characters first, with '%' at the head of the list so the percent signs
	 * inserted for later characters are not escaped again. Next it escapes control characters 0 to
	 * 31, and finally each space becomes '+'. For example, "a b&c" becomes "a b%26c" and then
	 * "a+b%26c".
	 */
	public static String urlEncode(String value)
	{
		char[] reservedChars = new char[] {'%', '+', ';', '/', '?', ':', '@', '&',
			'=', '$', ',', '<', '>', '#', '\"', '!', '(', ')', '\'', '[', ']',
			'\\', '^', '`', '{', '|', '}', '~', 0x7f};
		String result = escape(value, reservedChars);
		char[] spaceEncoded = new char[32];

		for(char ii = 0; ii < ' '; ii++)
		{
			spaceEncoded[ii] = ii;
		}

		result = escape(result, spaceEncoded);
		
		result = result.replace(' ', '+');
		
		return result;
	}
	
	/**
	 * Replaces every occurrence of each special character with '%' and its uppercase hex code,
	 * padded to two digits, so a tab becomes %09. The scan resumes after the inserted text, so the
	 * new characters are not matched again for the same character. Null input returns null.
	 */
	public static String escape(String source, char[] specialChars)
	{
		if (source == null)
		{
			return null;
		}
		
		String result = source;
	
		for (int ii = 0; ii < specialChars.length; ii++)
		{
			String hexStr = null;
			int pos = 0;
			
			while ((pos = result.indexOf(specialChars[ii], pos)) != -1)
			{
				if (hexStr == null)
				{
					hexStr = Integer.toHexString(specialChars[ii]).toUpperCase();

					if (hexStr.length() == 1)
					{
						hexStr =  "%" + "0" + hexStr;
					}
					else if (hexStr.length() > 2)
					{
						continue;
					}
					else
					{
						hexStr = "%" + hexStr;
					}
				}

				result = result.substring(0, pos) + hexStr
					+ result.substring(pos + 1);
				pos += hexStr.length();
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the platform network ID. On multi-SIM devices it falls back to the per-slot property:
	 * SIM 2 when the SIM state is 2, SIM 1 otherwise, each tried as "networkid" and then
	 * "networkID". Only the first three characters are returned, so "24405" gives "244"; a shorter
	 * or missing value gives null.
	 */
	public static String getNetworkId()
	{
		String networkId = null;
		networkId = System.getProperty("com.nokia.mid.networkID");
			
		if (networkId == null)
		{
			if (hasMultiSimUtils && multiSim)
			{
				int simState = ConnectionMonitor.getInstance().getSimState();
				
				if (simState == 0)
				{
					MultiSIMUtils.getActiveSIMSlot(4);
				}
					
				if (simState == 2)
				{
					networkId = System.getProperty("com.nokia.multisim.networkid.sim2");
					
					if (networkId == null)
					{
						networkId = System.getProperty("com.nokia.multisim.networkID.sim2");
					}
				}
				else
				{
					networkId = System.getProperty("com.nokia.multisim.networkid.sim1");
					
					if (networkId == null)
					{
						networkId = System.getProperty("com.nokia.multisim.networkID.sim1");
					}
				}
			}
		}
			
		if (networkId != null && networkId.length() >= 3)
		{
			networkId = networkId.substring(0, 3);
		}
		else
		{
			networkId = null;
		}

		return networkId;
	}
	
	public static boolean isBlank(String value)
	{
		boolean blank = (value == null || value.trim().length() == 0);
		
		return blank;		
	}
		
	public static boolean isWhitespace(char ch)
	{
		boolean result = false;
		
		for (int charId = 0; charId < whitespaceChars.length; charId++)
		{
			if (whitespaceChars[charId] == ch)
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public static boolean isInCall()
	{
		final String GSM_STATUS = "com.nokia.mid.impl.isa.network_state";
		boolean result = false;
		String networkStatus = System.getProperty(GSM_STATUS);

		if (networkStatus != null && networkStatus.equals("incall"))
		{
			result = true;
		}

		return result;
	}

	/**
	 * Keeps empty tokens: "1,,2" gives {"1", "", "2"}, a trailing separator adds a final empty
	 * string, and a value without the separator gives a one-element array. The value must not be
	 * null.
	 */
	public static String[] split(String value, char separator)
	{
		Vector tokens = new Vector();

		int startIndex = 0;
		int nextIndex;

		while ((nextIndex = value.indexOf(separator, startIndex)) >= 0)
		{
			String token = value.substring(startIndex, nextIndex);
			tokens.addElement(token);
			startIndex = nextIndex + 1;
		}

		tokens.addElement(value.substring(startIndex));
		
		String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		
		return result;
	}

	/**
	 * Throws NumberFormatException at the first entry that is not a decimal int.
	 */
	public static int[] parseInts(String[] values)
	{
		int[] result = new int[values.length];

		for (int ii = 0; ii < result.length; ii++)
		{
			result[ii] = Integer.parseInt(values[ii], 10);
		}

		return result;
	}

	/**
	 * Slot 1 is assumed unless the device reports more than one slot and the MultiSIMUtils class
	 * exists.
	 */
	public static int getActiveSimSlot()
	{
		int result = 1;
		
		if (hasMultiSimUtils && multiSim)
		{
			result = MultiSIMUtils.getActiveSIMSlot(4);
		}

		return result;
	}
	
	public static final String getPlatform()
	{
		return System.getProperty("microedition.platform");
	}
	
	/**
	 * Any failure while opening or reading is swallowed and yields null; the reader is closed
	 * whenever it was created.
	 */
	private static NetworkInfo readRecord()
	{
		ProductInfoConnection reader = null;
		NetworkInfo info = null;
		
		try
		{
			reader = ProductInfoConnection.create();
			info = reader.readProductInfo();
		}
		catch(Exception ex)
		{
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}
		
		return info;
	}
	
	/**
	 * A failed read leaves the cache null, so the next call tries again.
	 */
	public static String getRmCode()
	{
		if (rmCode == null)
		{
			NetworkInfo networkInfo = readRecord();
			
			if (networkInfo != null)
			{
				rmCode = networkInfo.operator;
			}
		}
		
		return rmCode;
	}

	/** The network or SIM changed: the operator is read again when next asked for. */
	public static void refreshNetworkState()
	{
		rmCode = null;
	}
	
	static {
		String[] weekdays = new String[] {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
		String[] months = new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
			"Aug", "Sep", "Oct", "Nov", "Dec"};
			
		new DeviceInfo();
		
		final String SMSC_NUMBER_SYS_PROP = "wireless.messaging.sms.smsc";		
		String smscNum = System.getProperty(SMSC_NUMBER_SYS_PROP);

		if ("+11111111111".equals(smscNum))
		{
			smscNum = null;
		}

		try
		{
			Class.forName("javax.microedition.io.file.FileConnection");
		}
		catch (Throwable tt)
		{
		}

		// The static finals can be assigned only once, so each probe sets a local first and copies
		// it over after the try. hasSha1 follows the presence of java.security.Signature.
		boolean haveSha1 = false;
		
		try
		{
			Class.forName("java.security.Signature");
			haveSha1 = true;
		}
		catch(Throwable tt)
		{
		}
		
		hasSha1 = haveSha1;

		try
		{
			Class.forName("org.xml.sax.helpers.DefaultHandler");
		}
		catch (Throwable tt)
		{
		}

		try
		{
			Class.forName("com.nokia.mid.ui.VirtualKeyboard");
		}
		catch (Throwable tt)
		{
		}

		// Multi-SIM is turned on only when the slot-count property parses to a number above 1; a
		// missing or malformed value leaves it off.
		boolean enableMultiSim = false;
		String slotCount = System.getProperty("com.nokia.multisim.slots");

		if (slotCount != null)
		{
			try
			{
				int numSlots = Integer.parseInt(slotCount);
				
				enableMultiSim = (numSlots > 1);
			}
			catch (Throwable tt)
			{
			}
		}

		multiSim = enableMultiSim;

		try
		{
			Class.forName("com.nokia.mid.ui.badge.Badge");
		}
		catch (Throwable tt)
		{
		}

		boolean haveMultiSimUtils = false;
		
		try
		{
			Class.forName("com.nokia.mid.s40.sim.MultiSIMUtils");
			haveMultiSimUtils = true;
		}
		catch(Throwable tt)
		{
		}
		
		hasMultiSimUtils = haveMultiSimUtils;
	}
	
	/**
	 * Computes once a SHA-1 of the IMEI with the salt appended and keeps its Base64 text, 28
	 * characters for the 20-byte digest. It returns null when the IMEI property is absent, SHA-1
	 * support was not detected or the digest fails, and each of these cases is retried on the next
	 * call.
	 */
	public static String getImeiHash()
	{
		final String salt = "IMEI_SALT_PLACEHOLDER";
		final boolean sha1Allowed = hasSha1;

		if (imeiHash == null)
		{
			String imei = System.getProperty("com.nokia.mid.imei");

			if (imei == null)
			{
				return null;
			}

			imei += salt;

			byte[] hashData = null;

			if (sha1Allowed)
			{
				try
				{
					byte[] byteData = imei.getBytes();
					
					if (byteData == null)
					{
						throw new IllegalArgumentException();
					}

					byte[] output = new byte[20];
					MessageDigest digester = MessageDigest.getInstance("SHA-1");
					digester.update(byteData, 0, byteData.length);
					digester.digest(output, 0, output.length);
					hashData = output;
				}
				catch(NoSuchAlgorithmException nsaEx)
				{
				}
				catch (DigestException de)
				{
				}
			}

			if (hashData != null)
			{
				imeiHash = encodeBytes(hashData);
			}
		}

		return imeiHash;
	}
	
	/**
	 * An IOException from the encoder is rethrown unchecked with the same message.
	 */
	private static String encodeBytes(byte[] data)
	{
		String result = null;
		
		try
		{
			result = Base64Encoder.encode(data);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
		
		return result;
	}
}
