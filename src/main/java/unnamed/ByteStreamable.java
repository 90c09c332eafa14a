/*
 * Lets a type write itself to an Output and read from a FieldReader.
 */
package unnamed;

import java.io.IOException;

public interface ByteStreamable {
    public void writeTo(Output out) throws IOException;
    public void readFrom(FieldReader in) throws IOException;
}
