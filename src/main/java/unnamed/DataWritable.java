/*
 * Contract for objects that serialize themselves to a DataOutput stream.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;

public interface DataWritable {

    void write(DataOutput output) throws IOException;

}
