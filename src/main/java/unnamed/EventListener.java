/*
 * Callback contract through which the application is told about message arrival and failure,
 * delivery, play and read receipts, status and presence changes, typing state, blocklist and
 * privacy data, profile pictures, group participant sync, contact changes, server properties and
 * stream errors. Every method is abstract, so an implementation must supply all of them, even as
 * empty bodies.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface EventListener {
    void onMessage(Message message);

    /**
     * onMessageReceived and onMessageError identify a single message by MessageKey plus a
     * participant string, unlike the receipt callbacks below, which take arrays of ids.
     */
    void onMessageReceived(MessageKey key, String participant, String phash, int count);

    void onMessageError(MessageKey key, String participant, int code, String phash);

    /**
     * onDelivered, onPlayed and onRead share one shape: the delivery options, the affected message
     * ids and a time value.
     */
    void onDelivered(DeliveryOptions options, String[] ids, long time);

    void onPlayed(DeliveryOptions options, String[] ids, long time);

    void onRead(DeliveryOptions options, String[] ids, long time);
    void onMessagePlayed(MessageKey key);

    void onServerError(DeliveryOptions options, String[] ids);

    void onMessageRead(MessageKey key);

    void onStatusUpdate(String jid, long time, String status);

    void onStatusDenied(String jid);

    void onStatusFailed(String jid);

    void onStatusComplete(Integer error);

    void onStatusSet(DeliveryOptions options, String jid, long time, String status);

    void onStatusDeleted(DeliveryOptions options, String jid);

    void onPing(long time);

    void setServerTime(long time);

    void onUnsubscribed(String jid);

    void onLastSeen(String jid, long time);

    void onAvailable(String jid);

    void onStreamDebug(String address);

    void onComposing(String jid, String participant, String media);

    void onPaused(String jid, String participant);

    void enablePresence(String id);

    void onBlocklistStart();

    void onBlocklistEnd();

    /**
     * Raw Hashtable and Vector parameters carry no element types, so implementations must cast
     * their entries themselves.
     */
    void onDirty(Hashtable categories);

    void onPrivacyLoaded(Hashtable settings);

    void onCapabilities(Hashtable capabilities);

    void onPasswordSet(String id, byte[] password);
    void onPictureInfo(String jid, String pictureId, byte[] data, String type);
    void onParticipant(String jid, String userId);

    void onListEnd();

    void onPictureSet(DeliveryOptions options, String jid, String author, String pictureId);

    void onPictureRequested(DeliveryOptions options, String jid);

    void onJidError(String jid, int code);

    void onRemoved();

    void onOfflineCount(int count);

    /**
     * Participants arrive as a GroupParticipant array together with the group jid and a request
     * id.
     */
    void onParticipantsUpdated(String groupJid, int requestId, GroupParticipant[] participants);

    void onRetryAfter(String version, long wait);

    void onSyncError(String groupJid, int requestId, int code, long backoff);

    void onContactAdded(DeliveryOptions options, byte[] data);

    void onContactRemoved(DeliveryOptions options, String jid);

    void onContactUpdated(DeliveryOptions options, String jid);

    void onContactSync(DeliveryOptions options, long time, long after);

    void onProps(int version, Hashtable props);

    void onBlockedJid(String jid);

    /**
     * Receives the stream's error nodes as an array of StanzaNode.
     */
    void onStreamError(StanzaNode[] errors);

    void onServerLog(DeliveryOptions options);

    void onPrivacySaved(Hashtable settings);

    void onFeatures(DeliveryOptions options, Vector features);
}
