package unnamed;

/**
 * Asked by a long job (decoding, copying) whether it may go on.
 */
public interface CancelCheck {

    /**
     * @param progress how far the job has got (bytes or milliseconds)
     * @return false to stop the job
     */
    boolean shouldContinue(long progress);
}
