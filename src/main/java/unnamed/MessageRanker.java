package unnamed;

/**
 * Scores an IndexRecord; passed to ChatDatabase.startCacheLoad.
 */
public interface MessageRanker {
    int rank(IndexRecord entry);
}
