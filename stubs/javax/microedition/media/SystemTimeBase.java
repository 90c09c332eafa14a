/* Part of the stand-in for JSR-135's javax.microedition.media (MicroEmulator's MIDP 2.0 audio subset lacks TimeBase): the system clock that Player.getTimeBase gives. Not a JSR-135 class. */
package javax.microedition.media;

final class SystemTimeBase implements TimeBase {

    static final TimeBase INSTANCE = new SystemTimeBase();

    private SystemTimeBase() {
    }

    public long getTime() {
        return System.currentTimeMillis() * 1000L;
    }
}
