package unnamed;

/** A condition a queued task waits for before it runs. */
public interface Precondition {

    boolean isReady();
}
