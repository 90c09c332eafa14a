/*
 * Wraps a non-null byte array as a map key, hashing it with CdbIndex.hash and counting two keys
 * equal when AppUtils.bytesDiffer finds no difference.
 */
package unnamed;

public final class ByteArrayKey {
	private byte [] bytes;
				
	public ByteArrayKey(byte [] bytes) {
		if (bytes == null) throw new NullPointerException ("Cdb ByteArray ctor cannot take null arg");
		// The caller's array itself is kept, so changing it later changes this key's hash.
		this.bytes = bytes;
	}
	public final int hashCode () {
		return CdbIndex.hash (bytes);						
	}
	public final boolean equals (Object obj) {
		if (this == obj) return true;
		if (obj instanceof ByteArrayKey) {
			if (!AppUtils.bytesDiffer (this.bytes, ((ByteArrayKey)obj).bytes)) return true;
		}
		return false;
	}
}
