/*
 * Result holder filled by MediaCache2.readStream; exifOffset stays -1 when no APP1 segment was
 * seen.
 */
package unnamed;

public final class MediaEntry2 {
    public int width;
    public int height;
    public int sampledWidth;
    public int sampledHeight;
    public long exifOffset;
    public long exifLength;
    public long fileLength;
    public boolean baseline;
    public boolean progressive;
}
