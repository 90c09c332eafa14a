package unnamed;

/**
 * Packet 57 from the background MIDlet: participants were removed from a group.
 * Same payload as packet 54.
 */
final class PacketTask57 extends PacketTask54 {

    PacketTask57(ChatSessionManager app) {
        super(app, false);
    }
}
