/*
 * Output target that is started, then written byte buffers tagged with a code size, then closed.
 */
package unnamed;

public interface ByteSink {
    void start();

    void write(byte[] buffer, byte codeSize);

    void close();
}
