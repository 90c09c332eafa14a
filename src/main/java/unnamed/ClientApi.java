package unnamed;

/**
 * A connected client of the Messaging Broker server, as handed out by
 * ConnectionRetry and OmbConnector.
 */
public interface ClientApi {
}
