package unnamed;

/**
 * A proxy of an access point: its protocol, host and port.
 */
final class ProxySetting {

    private String protocol;
    private String host;
    private String port;

    final void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    final void setHost(String host) {
        this.host = host;
    }

    final void setPort(String port) {
        this.port = port;
    }
}
