/* Stand-in for JSR-135's javax.microedition.media.Player, shadowing MicroEmulator's MIDP 2.0 one (which lacks setTimeBase/getTimeBase): every member of MicroEmulator's Player, plus the two this project calls. */
package javax.microedition.media;

/**
 * This interface comes ahead of MicroEmulator's on the class path, so the players
 * MicroEmulator's Manager makes implement it without setTimeBase/getTimeBase: those
 * two are default methods. They give every player the system time base, which is
 * what JSR-135 players start with; another time base throws MediaException, as
 * JSR-135 allows for a player that cannot follow it. (They do not check the
 * player's state: MicroEmulator's players do not keep JSR-135's states.)
 */
public interface Player extends Controllable {

    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;
    int CLOSED = 0;
    long TIME_UNKNOWN = -1L;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void deallocate();

    void close();

    long setMediaTime(long now) throws MediaException;

    long getMediaTime();

    int getState();

    long getDuration();

    String getContentType();

    void setLoopCount(int count);

    void addPlayerListener(PlayerListener listener);

    void removePlayerListener(PlayerListener listener);

    /** null (or the system time base) sets the system time base; others are refused. */
    default void setTimeBase(TimeBase master) throws MediaException {
        if (master != null && master != SystemTimeBase.INSTANCE) {
            throw new MediaException("this player follows only the system time base");
        }
    }

    default TimeBase getTimeBase() {
        return SystemTimeBase.INSTANCE;
    }
}
