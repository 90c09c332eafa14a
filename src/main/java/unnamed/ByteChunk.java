/*
 * Holds a byte array plus the start offset and count of bytes to use.
 */
package unnamed;

final class ByteChunk
{
	public final byte[] data;
	public final int offset;
	public final int length;

	public ByteChunk(final byte[] data, final int offset, final int length)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
}
