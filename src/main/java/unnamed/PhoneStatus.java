/*
 * Queries phone-status items and decodes change notifications, exchanging Conv-BEB messages over
 * the base class's local message channel. Each query builds an "event" struct named "Query" with a
 * "subscriptions" buffer holding one CString whose name is the item and whose value is the action.
 * The reply starts with a status that must be "OK", followed by a data buffer from which at most
 * one item struct is read. parseEvent decodes a ChangeNotify event's item and forwards network,
 * SIM and Wi-Fi changes to the listener stored for them. Fields that version 1.4 adds are read
 * only when the base class's version is at least 1.4.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public final class PhoneStatus extends LocalMsgBase {
    /**
     * Event names handed to the base constructor.
     */
    private static final String[] eventNames = { "ChangeNotify" };

    /**
     * One listener slot per status item; clearListeners sets every slot to null.
     */
    private StatusListener3 batteryListener;
    private StatusListener3 signalListener;
    private StatusListener3 networkListener;
    private StatusListener3 simListener;
    private StatusListener3 cellIdListener;
    private StatusListener3 wifiSignalListener;
    private StatusListener3 wifiListener;
    private StatusListener3 umaSignalListener;
    private StatusListener3 umaListener;
    private StatusListener3 networkTypeListener;
    private StatusListener3 usbListener;
    private StatusListener3 bluetoothListener;
    private StatusListener3 bluetoothPairingListener;
    private StatusListener3 networkInfoListener;

    /** Creates an instance of {@link PhoneStatus} */
    public static PhoneStatus create()
    {
        // create calls open before returning, and the private constructor does not, so instances
        // come only from create.
        PhoneStatus status = new PhoneStatus();
        status.open();
        return status;
    }

    private PhoneStatus() {
        super("localmsg://nokia.phone-status", "1.[0-4]", eventNames);
        clearListeners();
    }

    public final void close() {
        // Listeners are dropped after the base close, so parseEvent finds every slot null and
        // makes no callbacks.
        super.close();
        clearListeners();
    }

    private void clearListeners() {
        // The chained assignment sets all fourteen listener fields to null.
        batteryListener  =
        signalListener   =
        networkListener  =
        simListener      =
        cellIdListener   =
        wifiSignalListener   =
        wifiListener     =
        umaSignalListener =
        umaListener      =
        networkTypeListener  =
        usbListener         =
        bluetoothListener   =
        bluetoothPairingListener =
        networkInfoListener      =
        null;
    }

    protected final void parseEvent(byte[] data) {
        try {
        DataDecoder event = new DataDecoder("Conv-BEB", data, 0, data.length);
        // The event is one outer struct holding the name, the status and a data buffer.
        event.getStart(BebElement.Typ_StructPtr);
        {
            // The name must be read before the status because fields are decoded in wire order.
            String type = event.getString(BebElement.Typ_ASCII_Str);
            String status = event.getString(BebElement.Typ_CString);
            
            // Both checks ignore case. Anything else throws IOException, which is rethrown
            // unchecked.
            if(type.equalsIgnoreCase("ChangeNotify") && status.equalsIgnoreCase("OK")) 
            {
                event.getStart(BebElement.Typ_DataBuffer);
                {
                    // At most one item of the data buffer is decoded per event; an empty buffer
                    // goes straight to the closing getEnd calls.
                    if(event.listHasMoreItems()) {
                        // The name picks the branch and is fetched before getStart consumes the
                        // item's struct start.
                        String itemName = event.getName();
                        event.getStart(BebElement.Typ_StructPtr);
                        {
                            // Each branch reads its item's fields in wire order, so the getEnd
                            // after the chain meets the struct end. Reading one field too few or
                            // too many would misalign every later read.
                            if(itemName.equalsIgnoreCase("battery")) {
                                int chagrgeLevel = (int) event.getInteger(BebElement.Typ_UByte);
                                boolean isCharging = event.getBoolean();
                                BatteryStatus status2 = new BatteryStatus();
                            } else 
                            if(itemName.equalsIgnoreCase("signal_str")) {
                                int bars = (int) event.getInteger(BebElement.Typ_UByte);

                                // Version 1.4 and later add a second byte after the bar count.
                                if(super.version >= 1.4) {
                                    int spot = (int) event.getInteger(BebElement.Typ_UByte);
                                }
                            } else 
                            if(itemName.equalsIgnoreCase("network_status")) {
                                String statusStr   = event.getString(BebElement.Typ_CString);
                                // Below version 1.4 the listener receives "" as operator, not
                                // null.
                                String operator = "";

                                if(super.version >= 1.4) {
                                    operator = event.getString(BebElement.Typ_CString);
                                }

                                // The callback runs only when a listener has been set through
                                // setNetworkListener.
                                if(networkListener != null) {
                                    networkListener.onNetworkStatus(statusStr, operator);
                                }
                            } else 
                            if(itemName.equalsIgnoreCase("sim_status")) {
                                String statusStr   = event.getString(BebElement.Typ_CString);
                                String operator = "";

                                if(super.version >= 1.4) {
                                    operator = event.getString(BebElement.Typ_CString);
                                }

                                if(simListener != null) {
                                    simListener.onSimStatus(statusStr, operator);
                                }
                            } else 
                            if(itemName.equalsIgnoreCase("cell_id")) 
                            {
                                // Cell id and, from version 1.4, area code are ULong fields read
                                // in that order.
                                int cellId = (int) event.getInteger(BebElement.Typ_ULong);
                                if(super.version >= 1.4) {
                                    int areaCode = (int) event.getInteger(BebElement.Typ_ULong);
                                }
                            } else 
                            if(itemName.equalsIgnoreCase("wifi_signal_strength")) {
                                String operator = event.getString(BebElement.Typ_CString);
                                int signalStrength = (int) event.getInteger(BebElement.Typ_UByte);
                            } else 
                            if(itemName.equalsIgnoreCase("wifi_status")) {
                                boolean networkStatus = event.getBoolean();
                                // A change is forwarded only if setWifiListener stored a listener.
                                if(wifiListener != null)
                                    wifiListener.onWifiStatus(networkStatus);
                            } else 
                            if(itemName.equalsIgnoreCase("uma_signal_strength")) {
                                String s4 = event.getString(BebElement.Typ_CString);
                                int umaSignalStrength = (int) event.getInteger(BebElement.Typ_UByte);
                            } else 
                            if(itemName.equalsIgnoreCase("uma_status")) {
                                boolean flag1 = event.getBoolean();
                            } else 
                            if(itemName.equalsIgnoreCase("network_type")) {
                                String networkType = event.getString(BebElement.Typ_CString);
                            } else 
                            if(itemName.equalsIgnoreCase("usb_status")) {
                                boolean flag2 = event.getBoolean();
                            } else 
                            if(itemName.equalsIgnoreCase("bluetooth")) {
                                boolean bluetoothIsEnabled = event.getBoolean();
                            } else 
                            if(itemName.equalsIgnoreCase("bluetooth_pairing")) {
                                    boolean btPairingStatus = event.getBoolean();
                                    int btVisibiityState = (int) event.getInteger(BebElement.Typ_UByte);
                            } else 
                            if(itemName.equalsIgnoreCase("network_info")) {
                                // The order is status, operator and mcc, and from version 1.4 a
                                // further number plus logo name and path.
                                int uintStatus = (int) event.getInteger(BebElement.Typ_UShort);
                                String operator2 = event.getString(BebElement.Typ_CString);
                                String mcc = event.getString(BebElement.Typ_CString);
                                if(super.version >= 1.4) {
                                    int s   = (int) event.getInteger(BebElement.Typ_UShort);
                                    String operatorLogo     = event.getString(BebElement.Typ_CString);
                                    String operatorLogoPath = event.getString(BebElement.Typ_CString);
                                }
                            } else {
                                // An unrecognised item name throws IOException, since its fields
                                // cannot be skipped.
                                throw new IOException("Unknown element!");
                            }
                        }
                        // Closes the item struct, then the buffer and the outer struct, in reverse
                        // order of opening.
                        event.getEnd(BebElement.Typ_StructPtr);
                    }
                }
                event.getEnd(BebElement.Typ_DataBuffer);
                event.getEnd(BebElement.Typ_StructPtr);
            } else {
                throw new IOException("Wrong method or status!");
            }
        }
        }
        catch (Throwable t) {
            // Every failure, checked or not, leaves parseEvent unchecked and unwrapped.
            throw sneakyThrow(t);
        }
    }

    public final synchronized String[] getCurrentState() throws IOException {
        // Sends a query with action CurrentStateOnly and returns {status, operator}.
        return queryNetwork("CurrentStateOnly");
    }

    public final synchronized void setNetworkListener(StatusListener3 statusListener) throws IOException {
        // The query runs first, so when it throws, the previously stored listener stays in place.
        queryNetwork("Enable");
        networkListener = statusListener;
    }

    /**
     * Builds the query for network_status, sends it, checks the "OK" status, then reads at most
     * one item struct. The result is {"", ""} when the buffer is empty, and the operator stays ""
     * below version 1.4.
     */
    private String[] queryNetwork(String action) throws IOException {
        String status = "";
        String operator = "";
        DataEncoder event = new DataEncoder("Conv-BEB");
        startEvent(event, "Query");
        putSubscription(action, "network_status", event);
        event.putEnd(BebElement.Typ_StructPtr, "event");
        DataDecoder responseData = this.send(event.getData(), getPath());
        // Consumes the reply's leading status string, which must come before the data buffer is
        // opened.
        checkStatusOk(responseData);
        responseData.getStart(BebElement.Typ_DataBuffer);
        if(responseData.listHasMoreItems())
        {
            responseData.getStart(BebElement.Typ_StructPtr);
            status   = responseData.getString(BebElement.Typ_CString);
            if(super.version >= 1.4)
                operator = responseData.getString(BebElement.Typ_CString);
            responseData.getEnd(BebElement.Typ_StructPtr);
        }
        responseData.getEnd(BebElement.Typ_DataBuffer);
        responseData.getEnd(BebElement.Typ_StructPtr);
        return new String[]{ status, operator };
    }

    /**
     * Follows the same request and reply walk as queryNetwork for sim_status. The listener is
     * stored only after the whole reply has parsed.
     */
    public final synchronized void setSimListener(StatusListener3 listener) throws IOException {
        String action = "Enable";
        DataEncoder event = new DataEncoder("Conv-BEB");
        startEvent(event, "Query");
        putSubscription(action, "sim_status", event);
        event.putEnd(BebElement.Typ_StructPtr, "event");
        DataDecoder query = send(event.getData(), getPath());
        checkStatusOk(query);
        String status = "";
        String operator = "";
        query.getStart(BebElement.Typ_DataBuffer);
        if(query.listHasMoreItems())
        {
            query.getStart(BebElement.Typ_StructPtr);
            status   = query.getString(BebElement.Typ_CString);
            if(super.version >= 1.4)
                operator = query.getString(BebElement.Typ_CString);
            query.getEnd(BebElement.Typ_StructPtr);
        }
        query.getEnd(BebElement.Typ_DataBuffer);
        query.getEnd(BebElement.Typ_StructPtr);
        String status1 = status;
        String operator1 = operator;
        simListener = listener;
    }

    public final boolean getWifiStatus() throws IOException {
        return queryWifiStatus("CurrentStateOnly");
    }

    public final void setWifiListener(StatusListener3 statusListener) throws IOException {
        queryWifiStatus("Enable");
        wifiListener = statusListener;
    }

    /**
     * Same request shape for wifi_status; returns false when the reply buffer holds no item.
     */
    private boolean queryWifiStatus(String action) throws IOException {
        DataEncoder event = new DataEncoder("Conv-BEB");
        startEvent(event, "Query");
        putSubscription(action, "wifi_status", event);
        event.putEnd(BebElement.Typ_StructPtr, "event");
        DataDecoder query = send(event.getData(), getPath());
        checkStatusOk(query);
        boolean networkStatus = false;
        query.getStart(BebElement.Typ_DataBuffer);
        if(query.listHasMoreItems())
        {
            query.getStart(BebElement.Typ_StructPtr);
            networkStatus = query.getBoolean();
            query.getEnd(BebElement.Typ_StructPtr);
        }
        query.getEnd(BebElement.Typ_DataBuffer);
        query.getEnd(BebElement.Typ_StructPtr);
        return networkStatus;
    }

    /**
     * A status other than "OK" (any case) throws IOException quoting the status, rethrown
     * unchecked.
     */
    private static void checkStatusOk(DataDecoder event) {
        try {
        String status = event.getString(BebElement.Typ_CString);
        if(!status.equalsIgnoreCase("OK"))
            throw new IOException((new StringBuffer()).append("Status is '").append(status).append("'").toString());
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes a "subscriptions" buffer holding a single CString named after the item, with the
     * action as its value.
     */
    private static void putSubscription(String action, String which, DataEncoder event) throws IOException {
        event.putStart(BebElement.Typ_DataBuffer, "subscriptions");
        event.put(BebElement.Typ_CString, which, action);
        event.putEnd(BebElement.Typ_DataBuffer, "subscriptions");
    }

    private void startEvent(DataEncoder event, String action) throws IOException {
        // checkOpen runs before anything is encoded, so a failing check leaves no partial event.
        checkOpen();
        event.putStart(BebElement.Typ_StructPtr, "event");
        event.put(BebElement.Typ_ASCII_Str, "name", action);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is erased and checks nothing at run time; callers write throw sneakyThrow(t) to
        // end the branch.
        throw (T) t;
    }
}
