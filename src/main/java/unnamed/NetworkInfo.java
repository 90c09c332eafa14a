/*
 * Reads five fields of type code 0x0a (CString) in order, keeping only the fourth as operator.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;

public final class NetworkInfo {

    public final String operator;

    NetworkInfo(DataDecoder data) throws java.io.IOException
    {
        data.getString(0x0a);
        data.getString(0x0a);
        data.getString(0x0a);
        this.operator = data.getString(0x0a);
        data.getString(0x0a);
    }
}
