/*
 * Converts an object to a byte array and back, without checked exceptions.
 */
package unnamed;

public interface ObjectSerializer
{
	public abstract byte[] serialize(Object obj);

	public abstract Object deserialize(byte[] bytes);
}
