package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface ChatDatabase {

    Vector listChats();

    void loadChat(OutgoingQueue queue, ExpiringCache cache, ChatState chatState,
                  MessageRanker ranker, boolean reloadFromDb, ChatEntry entry);

    Message getMessage(MessageKey key, long timestamp, boolean fullLoad);

    Message getMessage(MessageKey key, boolean fullLoad);

    ChatState getOrCreateChat(String chatName, ChatState chatState, int direction, boolean createIfMissing);

    ChatState getOrCreateChat(String chatName, ChatState chatState, int direction, boolean createIfMissing,
                               long lastUpdate, boolean archived);

    void addConsumer(ChatConsumer consumer, String chatId);

    boolean sendMessage(Message message, Cancelable cancelable, DoneCallback onComplete);

    boolean resendMessage(Message message, Cancelable cancelable, DoneCallback onComplete);

    boolean hasMessage(MessageKey key);

    boolean updateMessage(Message message, boolean preserveReadState, DoneCallback onComplete);

    boolean storeMessage(Message message, boolean preserveTimestamp, boolean preserveCursor,
                          boolean sync, StoredReceiptStore storedReceipts, DoneCallback onComplete);

    boolean storeReceipt(Message message, StoredReceiptStore storedReceipts,
                          MessageReceipts existingReceipts, StoredReceiptTask onComplete);

    boolean deleteChat(String chatId);

    boolean clearChat(String chatId, DoneCallback onComplete);

    boolean deleteMessage(Message message, DoneCallback onComplete);

    Message loadMessage(MessageKey key);

    boolean forwardMessage(Message originalMessage, String[] recipients,
                             Cancelable cancelable, DoneCallback onProgress,
                             DoneCallback onComplete);

    boolean saveChatUser(String chatId, ChatUser user);

    boolean renameChat(String oldId, String newId, DoneCallback onComplete);

    boolean updateName(String chatId, String messageKey);

    boolean updateChatField(String chatId, String field, String value, DoneCallback onComplete);

    String buildTitle(String chatId, Vector entries, Contact2 contact);

    boolean replaceChatUser(String chatId, ChatUser properties);

    boolean addGroupEntry(String chatId, String key, long property, Vector values,
                           Vector metadata, String blob, DoneCallback onComplete);

    boolean updateProperties(String chatId, Hashtable properties, DoneCallback onComplete);

    boolean updateList(String chatId, Vector names, DoneCallback onComplete);

    String buildKey(String chatId, Vector entries);

    boolean insertRecords(String chatId, String field, Vector records, DoneCallback onComplete);

    boolean saveChatId(ChatId chatId, DoneCallback onComplete);

    ChatId findChatId(long chatKey, boolean create);

    boolean updateMessageField(MessageKey messageKey, String field, String value, DoneCallback onComplete);

    boolean purgeChat(String chatId);

    boolean deleteRecords(String chatId, String table, String key, DoneCallback onComplete);

    boolean deleteByKey(String chatId, String key, DoneCallback onComplete);

    String getChatKey(String fieldName);

    String getChatName(String chatId);

    boolean isStatusChat(String chatId);

    boolean isNewsletter(String chatKey);

    String getDisplayName(String messageKey, boolean trimReceipts);

    boolean setArchived(boolean isNewsletter);

    boolean requestLogout();

    boolean setTyping(String chatId, boolean isGroup, ErrorCallback onError);

    boolean applySync(SyncJob syncJob, GroupParticipant[] groupParticipants,
                       int groupParticipantsIndex);

    long getTimestamp(String field, String key);

    boolean updateEntry(String messageId, String fileName, ChatEntry contact);

    int countRecords(String table, String key);

    void compact();

    int getCount();

    boolean isOpen();

    boolean dropMessage(Message message);

    boolean retryMessage(Message message, Cancelable cancelable, DoneCallback onComplete);

    Message getRemoteMessage(RemoteKey remoteKey);

    Message getRemoteMessage(RemoteKey remoteKey, boolean fullLoad);

    void setEnabled(boolean enabled);

    void flush();
}
