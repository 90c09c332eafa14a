/*
 * Callbacks for frame and packet notifications with flags and type, a title, and completion.
 */
package unnamed;

public interface PacketListener {
    void onFrame(byte flags, String type);
    void onTitle(String title);
    void onPacket(byte flags, String type);
    void onComplete();
}
