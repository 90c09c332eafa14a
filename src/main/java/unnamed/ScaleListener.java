package unnamed;

/**
 * Told by the image scaler ({@link Defaults}) what became of the requests of
 * a {@link ScaleTask}.
 */
public interface ScaleListener {

    /** The request with this id is done: path is the scaled picture. */
    void onFetched(byte requestId, String path);

    /** The request with this id failed. */
    void onFailure(byte requestId, String error);

    /** A message from the scaler about its work. */
    void onStatus(String status);

    /** The scaler is connected and takes requests now. */
    void process();
}
