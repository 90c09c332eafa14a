/*
 * Extends ObjectSerializer with buffer-reusing and plain value encoding and matching decoding of
 * resolved values.
 */
package unnamed;

public interface CdbValueCodec extends ObjectSerializer {
	public byte [] encodeWithBuffer (Object v, byte [] buffer);
	public byte [] encodeBytes (Object v);	
	public Object decode (Object resolved, Object buffer);
	public Object decodeValue (Object resolved);
}
