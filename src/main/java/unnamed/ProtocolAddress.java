package unnamed;

/**
 * Whom a session is with: the user's jid and the device slot.
 */
public final class ProtocolAddress {

    private final String name;
    private final int deviceId;

    public ProtocolAddress(String name, int deviceId) {
        this.name = name;
        this.deviceId = deviceId;
    }

    public final String getName() {
        return name;
    }

    public final int getDeviceId() {
        return deviceId;
    }

    public final String toString() {
        return new StringBuffer().append(name).append(':').append(deviceId).toString();
    }

    public final boolean equals(Object other) {
        if (!(other instanceof ProtocolAddress)) return false;
        ProtocolAddress that = (ProtocolAddress) other;
        return this.name.equals(that.name) && this.deviceId == that.deviceId;
    }

    public final int hashCode() {
        return name.hashCode() ^ deviceId;
    }
}
