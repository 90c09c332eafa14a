package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * URL-safe encoding codec helper class.
 * 
 * <p>
 * <ul>
 * <li><code>byte[] encode(String, boolean, boolean)</code>: string to
 * encoded bytes.</li>
 * <li><code>byte[] encodeBytes(byte[], boolean)</code>: encode bytes.</li>
 * <li><code>Object decode(String, boolean, boolean)</code>: encoded to plain
 * text byte[] or String.</li>
 * <li><code>byte[] decodeBytes(String)</code>: encoded to bytes.</li>
 * </ul>
 * 
 */
public final class UrlCodec {

	/**
	 * Maps a nibble to its hex representation in US-ASCII
	 */
	private static byte[] hexDigits = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70, };


	/**
	 * Url-safe encode a string.
	 * 
	 * @param s
	 *            string to encode
	 * @param spaceAsPlus
	 *            true iff spaces are to be coded as plus signs.
	 * @param utf8Option
	 *            passed on to {@link AppUtils#encodeUtf8(String, boolean)}
	 * @return the encoded bytes as US-ASCII, or null if a failure occurs.
	 */
	public static byte[] encode(String s, boolean spaceAsPlus, boolean utf8Option) {
		byte[] a = AppUtils.encodeUtf8( s, utf8Option);
		return encodeBytes( a, spaceAsPlus);
	}


	/**
	 * Url-safe encode bytes.
	 * 
	 * @param a
	 *            bytes to encode
	 * @param spaceAsPlus
	 *            true iff spaces are to be coded as plus signs.
	 * @return the encoded bytes as US-ASCII, or null if a failure occurs.
	 */
	public static byte[] encodeBytes(byte[] a, boolean spaceAsPlus) {
		// Sized for the worst case of three output bytes per input byte. A null array throws
		// NullPointerException.
		ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream( 3*a.length);

		byte b;
		for (int i=0; i<a.length; i++) {
			b = a[i];
			// Only letters, digits, '-', '_' and '.' pass unescaped. Everything else, '~'
			// included, is percent-encoded.
			if ( (b >= '0' && b <= '9') 
				|| (b >= 'A' && b <= 'Z') 
				|| (b >= 'a' && b <= 'z') 
				|| b == '-' || b == '_' 
				|| b == '.') {
				baOutputStream.write( b);
			} else if ( b == ' ') {
				if ( spaceAsPlus) {
					baOutputStream.write( (byte) '+');
				} else {
					baOutputStream.write( (byte) '%');
					baOutputStream.write( (byte) '2');
					baOutputStream.write( (byte) '0');
				}
			} else {
				baOutputStream.write( (byte) '%');
				// Masked because bytes are signed. Byte 0xC3 (-61) becomes "%C3"; without the
				// mask, the shift would give a negative index.
				int bi = 0xFF & (int) b;
				int n1 = (bi >> 4);
				baOutputStream.write( hexDigits[n1]);
				int n0 = ( bi & 0xF);
				baOutputStream.write( hexDigits[n0]);
			}
		}
		try {
			baOutputStream.flush();
			byte[] result = baOutputStream.toByteArray();
			baOutputStream.close();
			return result;
		} catch (Exception ex) {
		}
		return null;
	}


	/** Writes key=value&amp; with both parts encoded, unless the value cannot be encoded. */
	static public void writeParam (String key, String value, boolean spaceAsPlus, OutputStream out) throws IOException {
		// The value is encoded first, so nothing is written when it cannot be encoded.
		byte[] v = UrlCodec.encode( value, true, false);
		if (v == null) return;

		out.write(UrlCodec.encode( key, true, false));
		out.write('=');
		out.write(v);
		// Every pair ends with '&', so a sequence of calls leaves a trailing separator.
		out.write('&');
	}

	/**
	 * url-safe decoding of an url-safe encoded string to bytes.
	 * 
	 * @param s
	 *            string to decode
	 * @return the decoded bytes, null on failure
	 */
	public static byte[] decodeBytes( String s) {
		// toString is false, so decode returns a byte[] or null.
		return (byte[]) decode(s, false, false);
	}


	/**
	 * url-safe decoding of an url-safe encoded string.
	 * 
	 * @param s
	 *            string to decode
	 * @param forQs
	 *            not used; plus signs are always decoded as spaces
	 * @param toString
	 *            true to return a String, false to return a byte[]
	 * @return the decoded data, null on failure
	 */
	public static Object decode(String s, boolean forQs, boolean toString) {
		if (s == null) {
			return null;
		}

		int i = 0;
		int len = s.length();
		char c;
		StringBuffer sb = null;
		ByteArrayOutputStream baOutputStream = null;

		try {
			if (toString) {
				sb = new StringBuffer( len);
			} else {
				baOutputStream = new ByteArrayOutputStream( len);
			}
			boolean isByte;
			boolean error = false;

			while (i < len) {
				isByte = false;
				c = s.charAt( i);
				if ( c == '%') {
					// A '%' needs two following characters. A string ending in "%4" sets the error
					// flag and gives null.
					if ( i + 2 >= len ) {
						error = true;
						AppUtils.logEntry( 3236312845442866344L, new Object[0]);
						break;
					}
					// Non-hex digits throw NumberFormatException, caught below, so the result is
					// null.
					int result = Integer.parseInt( s.substring( i + 1, i + 3), 16);

					// A negative parse such as "%-1" is treated as an error.
					if ( result >= 0) {
						// Each escape yields one char from 0 to 255. In string mode "%C3%A9" gives
						// two chars, not one decoded UTF-8 char.
						c = (char) result;
						isByte = true;
					} else {
						error = true;
						AppUtils.logEntry( 2244832798990198820L, new Object[0]);
						break;
					}
					i += 2;
				} else if ( c == '+') {
					c = ' ';
				}
				// write byte
				if (toString) {
					sb.append( c);
				} else {
					// write(int) keeps the low 8 bits, which holds every escaped value and every
					// ASCII char.
					if ( isByte || c < 128) {

						// just write the low-order byte
						baOutputStream.write( c);

					} else {

						// a literal char >= 128 is written as UTF-8

						String s1 = String.valueOf(c);
						// A literal char of 128 or above is written as its UTF-8 bytes. An escape
						// is written as its single byte.
						byte[] abUtf8 = AppUtils.encodeUtf8( s1, false);
						if ( abUtf8.length != 0) {
							baOutputStream.write( abUtf8);
						}

					}
				}

				i++;
			}
			if (!error) {
				if (toString) {
					return sb.toString();
				}
				return baOutputStream.toByteArray();
			} else {
				return null;
			}
		} catch( Throwable t) {
			AppUtils.logEntry( -2612327700240416524L, new Object[] { t});
		} finally {
			AppUtils.closeOutput( baOutputStream);
		}
		return null;
	}


}
