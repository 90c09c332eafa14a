package unnamed;

/**
 * Told by an {@link ImageItem2} when the picture it was asked to load has
 * been loaded or could not be.
 */
public interface CommandListener3 {

    /** @param success false if the picture could not be loaded; the item's errorText tells why */
    void finish(boolean success);
}
