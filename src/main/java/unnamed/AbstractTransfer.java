package unnamed;

/** * A class to represent a media transfer thread. */
public abstract class AbstractTransfer extends SafeThread {

    Message request;
    boolean cancellable;
    boolean cancelled = false;

    /** * Constructs a new instance of the class. * * @param name the name is the Thread name. * @param entry the information describing the media transfer. */
    public AbstractTransfer(String name, Message entry,
                            boolean cancellable) {
        super(name);
        this.request = entry;
        this.cancellable = cancellable;
    }

    /** * Cancels the transfer */
    public final void cancel() {
        AppUtils.logEntry(-4535410948195942145L, new Object[]{
                new StringBuffer().append(AppUtils.maskLastSegment(this.request.mediaUrl)).toString()});
        // Only the flag is set here. Neither cancellable nor the thread's state is checked, so a
        // running transfer stops only if it reads cancelled.
        cancelled = true;
    }
}
