package unnamed;

/**
 * A picture to set for the user or a group: the chosen photo and the square
 * of it that was cropped, and the files made from it on the way to the
 * server.
 */
public final class Contact2 {
    /** The jid whose picture this is. */
    public String path;

    /** The name of the chosen photo; null when none was chosen (the picture is removed). */
    public String label;

    /** The chosen photo, or the copy of it scaled to the phone's size. */
    public String localPath;

    /** True while localPath is the photo as chosen, not yet scaled. */
    public boolean isLocal;

    /** The square to crop, in pixels of the photo as chosen. */
    public int offsetX;
    public int offsetY;
    public int targetWidth;
    public int targetHeight;

    /** The cropped picture, a temporary file. */
    public String tempPath;

    /** The small picture (thumbnail) and the picture to upload. */
    public String thumbPath;
    public String mediaPath;

    /** The request this picture belongs to. */
    public int requestId;

    // width and height of the photo as chosen
    private int minSide;
    private int maxSide;

    static int getMinSide(Contact2 contact) {
        return contact.minSide;
    }

    static void setMinSide(Contact2 contact, int side) {
        contact.minSide = side;
    }

    static int getMaxSide(Contact2 contact) {
        return contact.maxSide;
    }

    static void setMaxSide(Contact2 contact, int side) {
        contact.maxSide = side;
    }
}
