package unnamed;

/**
 * A named piece of work run on the UI thread (through Display.callSerially);
 * failures are reported by {@link SafeTask}.
 */
public abstract class Action extends SafeTask {

    public Action(String name) {
        super(name);
    }

    protected final void execute() {
        perform();
    }

    /** Does the work. */
    public abstract void perform();
}
