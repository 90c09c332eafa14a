package unnamed;

/**
 * Gets the photo that the user chose and cropped, to be set as a picture.
 */
public interface MediaResultCallback {
    void onResult(Contact2 photo);
}
