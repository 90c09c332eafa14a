/*
 * Callbacks for chat changes, keyed by message key, message, chat name, chat entry or jid;
 * refreshAll takes no argument.
 */
package unnamed;

public interface ChatEventListener {

    void onMessageEvent(MessageKey key, int eventType);

    void setUnreadCount(MessageKey key, int unreadCount);

    void onChatOpened(String chatName);

    void onMessageAdded(Message msg);

    void onMessageUpdated(Message msg);

    void onChatCleared(String chatName);

    void onChatEntryUpdated(ChatEntry entry);

    void onContactUpdated(String jid);

    void onGroupLeft(String group);

    void onSubjectChanged(String group);

    void refreshAll();
}
