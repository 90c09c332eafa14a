/*
 * Queries the device's internet access point settings over a local message connection and hands
 * the decoded list to an ApnListener. connect opens the connection and wraps it in a
 * LocalMessenger that calls back into this object as a LocalService. queryActive then encodes and
 * sends a ReadInternetAccessPoint event. The reply arrives through onEvent, which reads the status
 * and, on success, the nested access point, proxy, bearer and entry lists in a fixed field order.
 * IOExceptions while sending or decoding are passed to the listener's onError as messages instead
 * of being thrown.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;

// Reads internet access points over the connectivity-settings local message service

public final class ApnClient implements LocalService {
    
    private LocalMessageProtocolConnection connection;
    /**
     * Null until connect and again after close; while null, sendQuery encodes nothing and only
     * returns an id.
     */
    private LocalMessenger messenger;
    private ApnListener listener;
    
    private String url = "localmsg://nokia.connectivity-settings";
    private int maxSize = 5120;
    
    public ApnClient(ApnListener l) {
        listener = l;
    }
    
    /**
     * Must run before queryActive. An IOException from Connector.open escapes unchecked through
     * rethrow, and then no messenger is created.
     */
    public void connect() {
        try {
            connection = (LocalMessageProtocolConnection) 
                Connector.open(url);
        } catch (IOException e) {
            throw rethrow(e);
        }
        messenger = new LocalMessenger(
            connection, this, "1.0", maxSize);
    }
    
    /**
     * Releases only the messenger and clears it, so a second close does nothing and queries after
     * it send nothing until connect runs again.
     */
    public void close() {
        if (messenger != null) {
            messenger.close();
            messenger = null;
        }
    }
    
    /**
     * Returns the id written into the request; handleResponse reads the reply's id without
     * comparing it, so replies are not matched to requests here.
     */
    public short queryActive() {
        return sendQuery("active");
    }
    
    private short sendQuery(String mode) {
        // The id is the clock's milliseconds modulo 255, so it lies in 0..254; a clock value of
        // 1000 gives 1000 % 255 = 235. It is returned even when nothing is sent.
        short transId = (short)(System.currentTimeMillis() % 255);
        
        if (messenger != null) {
            try {
                DataEncoder encoder =
                    new DataEncoder("Conv-BEB");
                // The request is one event block holding name, trans_id and mode in that order;
                // onEvent matches replies by the same event name.
                encoder.putStart(14, "event");
                encoder.put(13, "name",
                    "ReadInternetAccessPoint");
                encoder.put(5, "trans_id", 
                    (long)transId);
                encoder.put(10, "mode", mode);
                encoder.putEnd(14, "event");
                
                byte[] data = encoder.getData();
                // Nothing is sent or logged when the encoder yields no data.
                if (data != null) {
                    messenger.send(data);
                    AppUtils.logEntry(
                        -3687222551388016621L, 
                        new Object[] {
                            "" + mode
                        });
                }
            } catch (IOException e) {
                // Send errors are reported, not thrown, so the caller still gets an id for a
                // request that never went out.
                listener.onError(e.getMessage());
            }
        }
        
        return transId;
    }
    
    public void onEvent(String name, DataDecoder decoder) {
        // The match is exact and case-sensitive; any other event name is ignored.
        if ("ReadInternetAccessPoint".equals(name)) {
            try {
                handleResponse(decoder);
            } catch (IOException e) {
                listener.onError(e.getMessage());
            }
        }
    }
    
    public void onProgress(int pct) {
        listener.onProgress(pct);
    }
    
    /**
     * Info messages are dropped.
     */
    public void onInfo(String info) {
    }
    
    public void onCancel() {
        // A cancel is reported to the listener as completion; there is no separate cancel
        // callback.
        listener.onDone();
    }
    
    /**
     * Reads must follow the reply's order: transaction id, status, then the access point list. A
     * status other than ok, in any letter case, goes verbatim to onError.
     */
    private void handleResponse(DataDecoder decoder) 
            throws IOException {
        
        // transaction id is read and ignored
        decoder.getInteger(5);
        String status = decoder.getString(10);
        
        if (status.toLowerCase().equals("ok")) {
            Vector aps = parseAccessPoints(decoder);
            listener.onAccessPoints(aps);
        } else {
            listener.onError(status);
        }
    }
    
    /**
     * The end of the list is found by failure: items are read until any exception, including
     * reading past the last item. So an item that fails halfway is dropped, and only the fully
     * read items before it are kept. getEnd(16) then closes the list; an IOException there goes up
     * to onEvent.
     */
    private Vector parseAccessPoints(DataDecoder decoder) 
            throws IOException {
        Vector aps = new Vector();
        decoder.getStart(16);
        
        boolean finished = false;
        while (!finished) {
            try {
                AccessPoint ap = 
                    new AccessPoint();
                decoder.getStart(14);
                // The field order must match the service's encoding exactly; a shift makes later
                // reads fail and ends the list early.
                ap.setId(decoder.getString(10));
                ap.setType(decoder.getString(10));
                ap.setGroup(decoder.getString(10));
                ap.setName(decoder.getString(10));
                ap.setAccessPointName(decoder.getString(10));
                ap.setUserName(decoder.getString(10));
                ap.setPasswordPrompt(decoder.getBoolean());
                ap.setPassword(decoder.getString(10));
                ap.setAuthentication(decoder.getString(10));
                ap.setHomePage(decoder.getString(10));
                ap.setDnsAddress(decoder.getString(10));
                // Proxies and bearers are nested lists read inside this item, before its block is
                // closed.
                ap.setProxies(parseProxies(decoder));
                ap.setBearers(parseBearers(decoder));
                decoder.getEnd(14);
                aps.addElement(ap);
            } catch (Exception e) {
                finished = true;
            }
        }
        
        decoder.getEnd(16);
        return aps;
    }
    
    /**
     * Uses the same end-by-exception loop for protocol, host and port strings; when the first item
     * fails at once, the result is an empty Vector.
     */
    private static Vector parseProxies(DataDecoder decoder) 
            throws IOException {
        Vector proxies = new Vector();
        decoder.getStart(16);
        boolean finished = false;
        
        while (!finished) {
            try {
                ProxySetting proxy = 
                    new ProxySetting();
                decoder.getStart(14);
                proxy.setProtocol(decoder.getString(10));
                proxy.setHost(decoder.getString(10));
                proxy.setPort(decoder.getString(10));
                decoder.getEnd(14);
                proxies.addElement(proxy);
            } catch (Exception e) {
                finished = true;
            }
        }
        
        decoder.getEnd(16);
        return proxies;
    }
    
    /**
     * Each bearer holds a nested entry list read by parseEntries; the decoder's long count is cast
     * to int.
     */
    private Vector parseBearers(DataDecoder decoder) 
            throws IOException {
        Vector bearers = new Vector();
        decoder.getStart(16);
        boolean finished = false;
        
        while (!finished) {
            try {
                Bearer bearer = 
                    new Bearer();
                decoder.getStart(14);
                bearer.setTitle(decoder.getString(10));
                bearer.setLabel(decoder.getString(10));
                bearer.setUrl(decoder.getString(10));
                bearer.setAuthor(decoder.getString(10));
                bearer.setDate(decoder.getString(10));
                bearer.setSummary(decoder.getString(10));
                bearer.setCount(
                    (int)decoder.getInteger(2));
                bearer.setCode(decoder.getString(10));
                bearer.setEnabled(decoder.getBoolean());
                bearer.setItems(parseEntries(decoder));
                decoder.getEnd(14);
                bearers.addElement(bearer);
            } catch (Exception e) {
                finished = true;
            }
        }
        
        decoder.getEnd(16);
        return bearers;
    }
    
    /**
     * The innermost list; type and length are read as longs and cast to int.
     */
    private static Vector parseEntries(DataDecoder decoder) 
            throws IOException {
        Vector entries = new Vector();
        decoder.getStart(16);
        boolean finished = false;
        
        while (!finished) {
            try {
                BearerEntry entry = 
                    new BearerEntry();
                decoder.getStart(14);
                entry.setType(
                    (int)decoder.getInteger(2));
                entry.setValue(decoder.getString(10));
                entry.setLength(
                    (int)decoder.getInteger(2));
                decoder.getEnd(14);
                entries.addElement(entry);
            } catch (Exception e) {
                finished = true;
            }
        }
        
        decoder.getEnd(16);
        return entries;
    }
    
    public String getName() {
        return "APN";
    }
    
    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
