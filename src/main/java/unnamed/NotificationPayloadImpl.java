package unnamed;

import com.nokia.notifications.NotificationPayload;

import java.io.IOException;

/***  Payload of a received notification message.
 ***/
public final class NotificationPayloadImpl implements NotificationPayload {
    
    NotificationPayloadImpl(String data, String encoding, String type) {
        this.data = data;
        this.encoding = encoding;
        this.type = type;
    }
    
    /*** Returns the data payload of the message.
     *** 
     *** @return The data of the message
     ***/
    
    public final String getData() {
        return data;
    }
    
    /*** Returns the payload encoding.
     ***
     *** @return The encoding of the message
     ***/
    
    public final String getEncoding() {
        return encoding;
    }
    
    /*** Returns the payload type.
     ***
     *** @return The type of the message
     ***/
    
    public final String getType() {
        return type;
    }
    
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("NotificationPayloadImpl[");
        buf.append("type=").append(type).append(",");
        buf.append("encoding=").append(encoding).append(",");
        buf.append("data=").append(data);
        buf.append("]");
        return buf.toString();
    }
    
    public final byte[] getBase64Data() throws IOException {
        // Only the exact, case-sensitive encoding "base64" is accepted. Any other value, including
        // null, throws IllegalStateException.
        if (!"base64".equals(encoding))
            throw new IllegalStateException("Payload is not Base64 encoded");
        // Surrounding whitespace is dropped. Blank data yields a zero-length array without calling
        // the decoder.
        String dataB64 = data.trim();
        byte[] ret;
        if (dataB64.length() == 0) ret = new byte[0];
        else ret = Base64DecodingStream.decode(dataB64);
        return ret;
    }
    
    private final String data, encoding, type;
}
