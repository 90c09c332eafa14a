package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface GroupListener {

    void onPropsReceived(DeliveryOptions options, Hashtable props);

    void onListReceived(DeliveryOptions options, Vector list, String value);

    void onStatusUpdated(DeliveryOptions options, String status, String value, int code);

    void onNameUpdated(DeliveryOptions options, String name, String value, String extra);

    void onMessageStanza(DeliveryOptions options, String from, String to, long delay, String data, long messages, Hashtable timestamp);

    void onPresenceChanged(String jid, String value);

    void onStanzaWithHeaders(String from, String to, long timestamp, String stanzaId, long price, Hashtable amount);

    void onConnectionOpened();

    void onPresenceNotification(String from, Hashtable params);

    void onTypingNotification(String from, Hashtable params);

    void onRecordingNotification(String from, Hashtable params);

    void onContactsSynced(Vector contacts);

    void onGroupsChanged(String groupJid, String type, String[] groups);

    void onConnectionClosed();
}
