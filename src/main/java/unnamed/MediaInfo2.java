/*
 * Plain mutable holder for a media item's kind, url, hash, height and file size.
 */
package unnamed;

public final class MediaInfo2 {

    public byte kind;
    public String url;
    public String hash;
    public int height;
    public long fileSize;

}
