/*
 * Callback that receives byte arrays with a bit count, and separate integer codes.
 */
package unnamed;

public interface ByteListener {
    void write(byte[] data, byte bitCount);

    void onCode(int code);
}
