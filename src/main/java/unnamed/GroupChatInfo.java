/*
 * A read-only view of a group chat, made of its id, title, chat address, contact and a timestamp.
 */
package unnamed;

public interface GroupChatInfo {
    public abstract String getId();

    public abstract String getTitle();

    public abstract Address getChat();

    public abstract ContactInfo getContact();

    public abstract long getTimestamp();
}
