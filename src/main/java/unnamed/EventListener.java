package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface EventListener {
    void onIncomingMessage(Message message);

    void onReceiptWithCount(MessageKey key, String jid, String type, int count);

    void onReceiptWithIndex(MessageKey key, String jid, int index, String type);

    void onDevicesListed(DeliveryOptions options, String[] devices, long timestamp);

    void onDevicesRemoved(DeliveryOptions options, String[] devices, long timestamp);

    void onDevicesAdded(DeliveryOptions options, String[] devices, long timestamp);
    void onMessageAcked(MessageKey key);

    void onRecipientsResolved(DeliveryOptions options, String[] recipients);

    void onMessageRetried(MessageKey key);

    void onSyncTimestamp(String jid, long timestamp, String value);

    void onSyncStarted(String jid);

    void onSyncFinished(String jid);

    void onSyncCount(Integer count);

    void onPresenceTimed(DeliveryOptions options, String jid, long timestamp, String value);

    void onPresenceCleared(DeliveryOptions options, String jid);

    void onLastSeen(long timestamp);

    void onServerTime(long time);

    void onAvatarChanged(String jid);

    void onGroupAdded(String groupJid, long timestamp);

    void onGroupRemoved(String groupJid);

    void onGroupSubjectChanged(String groupJid);

    void onParticipantChanged(String groupJid, String participant, String value);

    void onInviteChanged(String groupJid, String code);

    void onAdminChanged(String groupJid);

    void onSyncBegin();

    void onSyncEnd();

    void onSettingsUpdated(Hashtable settings);

    void onPrivacyUpdated(Hashtable privacy);

    void onFeaturesUpdated(Hashtable features);

    void onBinaryPayload(String jid, byte[] payload);
    void onMediaUploaded(String id, String mediaKey, String downloadUrl, String fileName);
    void onMediaLinked(String id, String url);

    void onBackupComplete();

    void onStatusSet(DeliveryOptions options, String jid, String status, String value);

    void onStatusCleared(DeliveryOptions options, String jid);

    void onCounterSet(String jid, int count);

    void onDatabaseReady();

    void onRetryCount(int count);

    void onAttributesReceived(String jid, int count, Chunk[] chunks);

    void onDurationSet(String jid, long duration);

    void onRangeReceived(String jid, int start, int end, long timestamp);

    void onBlobReceived(DeliveryOptions options, byte[] blob);

    void onDeviceUpdated(DeliveryOptions options, String device);

    void onDeviceRemoved(DeliveryOptions options, String device);

    void onTimeRangeReceived(DeliveryOptions options, long start, long end);

    void onCodeWithProps(int code, Hashtable props);

    void onSessionRevoked(String jid);

    void onNodesReceived(StanzaNode[] nodes);

    void onJidReceived(DeliveryOptions options);

    void onExtrasReceived(Hashtable extras);

    void onListUpdated(DeliveryOptions options, Vector list);
}
