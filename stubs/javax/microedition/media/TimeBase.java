/* Stand-in for JSR-135's javax.microedition.media.TimeBase, which MicroEmulator's MIDP 2.0 audio subset lacks and no registry serves (microemu-jsr-135 is not published). */
package javax.microedition.media;

/** A clock for players. */
public interface TimeBase {

    /** The time in microseconds; it never goes backwards. */
    long getTime();
}
