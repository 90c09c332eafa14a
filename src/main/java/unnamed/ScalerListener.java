package unnamed;

/**
 * Told by the image scaler ({@link Defaults}) what became of the requests of
 * a {@link RequestQueue}.
 */
public interface ScalerListener {

    /** The request with this id is done: path is the scaled picture. */
    void onResponse(byte requestId, String path);

    /** The request with this id failed. */
    void onError(byte requestId, String error);

    /** A message from the scaler about its work. */
    void onStatus(String status);

    /** The scaler is connected and takes requests now. */
    void flushQueue();
}
