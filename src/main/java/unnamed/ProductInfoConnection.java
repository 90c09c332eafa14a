package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

import javax.microedition.io.Connection;

/***  Connection to the local "nokia.product-info" message service
 *** (protocol version 1.1).
 ***/

public final class ProductInfoConnection extends LocalMsgBase implements Connection {
    /*** Creates and opens a connection to the service.
     *** 
     *** @return A connection to the service point.
     ***/
    
    public static ProductInfoConnection create() {
        ProductInfoConnection ret = new ProductInfoConnection();
        // The connection is returned already open.
        ret.open();
        return ret;
    }
    
    protected ProductInfoConnection() {
        super("localmsg://nokia.product-info", "1.1", noArgs);
    }
    
    private static final String[] noArgs = {};
    
    /*** Closes this connection.
     ***/
    
    public final void close() {
        super.close();
    }
    
    /*** Sends a "ReadProductInfo" request and parses the reply.
     *** 
     *** @return The parsed reply.
     *** 
     *** @throws IOException If the reply status is not "OK".
     ***/
    
    public final NetworkInfo readProductInfo() throws IOException {
        DataEncoder enc = new DataEncoder("Conv-BEB");
        // If the connection is not open, this fails before anything is sent.
        checkOpen();
        enc.putStart(0x0E, "event");
        enc.put(0x0D, "name", "ReadProductInfo");
        // Cast to short for the trans_id field. The same id is passed to sendAndReceive.
        short transId = (short) nextTransactionId();
        enc.put(0x05, "trans_id", transId);
        enc.putEnd(0x0E, "event");
        DataDecoder dec = sendAndReceive(enc.getData(), transId);
        // Any status other than "OK" throws an IOException with no message.
        if (!dec.getString(0x0A).equals("OK")) throw new IOException();
        // NetworkInfo must read the reply fields before the closing event tag is consumed.
        NetworkInfo ret = new NetworkInfo(dec);
        dec.getEnd(0x0E);
        return ret;
    }
}
