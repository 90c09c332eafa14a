package unnamed;

/**
 * What the chat connection hands media work to (StanzaProcessor's media
 * handler); a request that can be retried or cancelled is one
 * ({@link RetryableRequest}).
 */
public interface MediaHandler {
}
