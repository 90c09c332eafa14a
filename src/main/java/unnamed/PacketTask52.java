package unnamed;

/**
 * Packet 52 from the background MIDlet: the encrypted copy of a media
 * message's file was removed. Payload: the message's id as
 * {@link IdEncoder} writes it.
 */
final class PacketTask52 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask52(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        MessageKey key = IdEncoder.decode(this.data);
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onMessageEvent(key, this.flags);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onMessageEvent(key, this.flags);
        }
    }
}
