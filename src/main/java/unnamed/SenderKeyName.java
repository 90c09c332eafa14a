package unnamed;

/**
 * Names a sender key: the group and the member who sends with it.
 */
public final class SenderKeyName {

    private final String groupId;
    private final ProtocolAddress sender;

    public SenderKeyName(String groupId, ProtocolAddress sender) {
        this.groupId = groupId;
        this.sender = sender;
    }

    public final String getGroupId() {
        return groupId;
    }

    public final ProtocolAddress getSender() {
        return sender;
    }

    /** The start of the cache keys of all sender keys of this group. */
    public final String getFilePrefix() {
        return new StringBuffer().append(groupId).append('_').toString();
    }

    public final String toString() {
        return new StringBuffer().append(groupId).append("::").append(sender.getName()).append("::").append(sender.getDeviceId()).toString();
    }

    public final boolean equals(Object other) {
        if (!(other instanceof SenderKeyName)) return false;
        SenderKeyName that = (SenderKeyName) other;
        return this.groupId.equals(that.groupId) && this.sender.equals(that.sender);
    }

    public final int hashCode() {
        return groupId.hashCode() ^ sender.hashCode();
    }
}
