package unnamed;

public interface MessageEventListener {

    void onMessageReceived(Block block);

    void onMessageSent(Block block);

    void onMessageDelivered(Block block);

    void onMessageRead(Block block);

    void onMessageFailed(Block block);

    void onMessageRevoked(Block block);

    void onMessageStarred(Block block);

    void onMessageExpired(Block block);

}
