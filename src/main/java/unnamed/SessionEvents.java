package unnamed;

/**
 * Told when the link between the two MIDlets goes down.
 */
public interface SessionEvents {

    /**
     * @param status 0 when the link was closed on purpose, otherwise the
     *               link was lost and may be opened again
     */
    void onNetworkChange(int status);
}
