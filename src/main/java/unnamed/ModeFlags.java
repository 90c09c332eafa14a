package unnamed;

/** The mode bits of the background (e.g. 8 while the SIM is out): set and cleared as the state changes. */
public final class ModeFlags {
    public int flags;

    public final synchronized void setMode(int mode) {
        this.flags |= mode;
    }

    public final synchronized void clearMode(int mode) {
        this.flags &= ~mode;
    }
}
