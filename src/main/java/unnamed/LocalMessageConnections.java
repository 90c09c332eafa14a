/*
 * Opens and closes local message protocol connections through the Generic Connection Framework.
 * Both methods are synchronized on the class, so calls from different threads run one at a time.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class LocalMessageConnections {
    static {
        char[] htmlSpecials = new char[] { '&', '"', '\'', '>', '<' };
        String[] xmlEntities = new String[] { "&amp;", "&quot;", "&apos;", "&gt;", "&lt;" };
    }
    
    public static synchronized LocalMessageProtocolConnection openConnection(String uri) throws IOException {
        // The true flag asks for timeout exceptions. The cast throws ClassCastException if the URI
        // yields some other connection type.
        return (LocalMessageProtocolConnection) Connector.open(uri,
                Connector.READ_WRITE,
                true);
    }
    
    public static synchronized void closeConnection(LocalMessageProtocolConnection conn) {
        try {
            // A null connection is ignored, and any failure while closing is swallowed.
            if (conn != null)
                ((Connection) conn).close();
        } catch (Exception e) {
        }
    }
}
