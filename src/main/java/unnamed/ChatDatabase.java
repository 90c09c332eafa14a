/*
 * Storage contract that declares methods only, covering messages, chat headers, group data,
 * records, pictures and an encrypted message store. Many writes return a boolean and accept a
 * DoneCallback, and some also take a Cancelable or a second, progress callback. Several lookups
 * come in pairs where the shorter overload drops a trailing argument, such as a timestamp, a
 * full-load flag, or the last-update and archived values.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface ChatDatabase {

    Vector loadGroups();

    void startCacheLoad(OutgoingQueue queue, ExpiringCache cache, ChatState chatState,
                  MessageRanker ranker, boolean reloadFromDb, ChatEntry entry);

    Message getMessage(MessageKey key, long timestamp, boolean fullLoad);

    Message getMessage(MessageKey key, boolean fullLoad);

    ChatState loadMessages(String chatName, ChatState chatState, int direction, boolean createIfMissing);

    ChatState loadMessages(String chatName, ChatState chatState, int direction, boolean createIfMissing,
                               long lastUpdate, boolean archived);

    void readPairs(ChatConsumer consumer, String chatId);

    boolean putMessage(Message message, Cancelable cancelable, DoneCallback onComplete);

    boolean putMessageAndWait(Message message, Cancelable cancelable, DoneCallback onComplete);

    boolean compactCache(MessageKey key);

    boolean updateStatus(Message message, boolean preserveReadState, DoneCallback onComplete);

    boolean updateStatus(Message message, boolean preserveTimestamp, boolean preserveCursor,
                          boolean sync, StoredReceiptStore storedReceipts, DoneCallback onComplete);

    boolean decrementRecipients(Message message, StoredReceiptStore storedReceipts,
                          MessageReceipts existingReceipts, StoredReceiptTask onComplete);

    boolean deleteAll(String chatId);

    boolean truncate(String chatId, DoneCallback onComplete);

    boolean putRecord(Message message, DoneCallback onComplete);

    Message loadPendingMessage(MessageKey key);

    boolean sendBroadcast(Message originalMessage, String[] recipients,
                             Cancelable cancelable, DoneCallback onProgress,
                             DoneCallback onComplete);

    boolean saveInfo(String chatId, ChatUser user);

    boolean putGroupSubject(String oldId, String newId, DoneCallback onComplete);

    boolean putSenderKeyHash(String chatId, String messageKey);

    boolean updateGroupParticipant(String chatId, String field, String value, DoneCallback onComplete);

    String createTempGroup(String chatId, Vector entries, Contact2 contact);

    boolean putExtendedGroupInfo(String chatId, ChatUser properties);

    boolean saveGroupInfo(String chatId, String key, long property, Vector values,
                           Vector metadata, String blob, DoneCallback onComplete);

    boolean addGroupParticipants(String chatId, Hashtable properties, DoneCallback onComplete);

    boolean writeGroupParticipants(String chatId, Vector names, DoneCallback onComplete);

    String createTempGroup(String chatId, Vector entries);

    boolean createTempGroupAsync(String chatId, String field, Vector records, DoneCallback onComplete);

    boolean writeData(ChatId chatId, DoneCallback onComplete);

    ChatId loadHeader(long chatKey, boolean create);

    boolean copyBackup(MessageKey messageKey, String field, String value, DoneCallback onComplete);

    boolean migrateTemp(String chatId);

    boolean setProfilePicForContact(String chatId, String table, String key, DoneCallback onComplete);

    boolean fetchFullProfilePic(String chatId, String key, DoneCallback onComplete);

    String profPicPath(String fieldName);

    String fullSizePath(String chatId);

    boolean isFresh(String chatId);

    boolean clearEntry(String chatKey);

    String findCachedName(String messageKey, boolean trimReceipts);

    boolean persistPush(boolean isNewsletter);

    boolean deleteWebFiles();

    boolean syncNotifications(String chatId, boolean isGroup, ErrorCallback onError);

    boolean submitSync(SyncJob syncJob, GroupParticipant[] groupParticipants,
                       int groupParticipantsIndex);

    long removeRecordPosition(String field, String key);

    boolean updateRecordIndex(String messageId, String fileName, ChatEntry contact);

    int countRecords(String table, String key);

    void waitForCapacity();

    int getPendingBytes();

    boolean readPushDirty();

    boolean putEncryptedFile(Message message);

    boolean putEncryptedWithFlag(Message message, Cancelable cancelable, DoneCallback onComplete);

    Message loadEncryptedStore(RemoteKey remoteKey);

    Message loadEncryptedStore(RemoteKey remoteKey, boolean fullLoad);

    void deleteEncrypted(boolean enabled);

    void deleteAllEncrypted();
}
