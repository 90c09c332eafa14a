package unnamed;

import java.io.IOException;

/**
 * Handles one packet from the background MIDlet. The caller sets {@link #data}
 * and {@link #flags} and calls {@link #run()}; failures are reported by
 * {@link SafeTask}.
 */
public abstract class BaseTask extends SafeTask {
    /** The packet's payload. */
    public byte[] data;

    /** The packet's type. */
    public byte flags;

    /** The screen shown when the packet is handled, may be null. */
    protected Object listener;

    /** The main screen, told of changes the shown screen does not take; may be null. */
    protected ChatEventListener owner;

    protected BaseTask() {
        super("packet handler");
    }

    protected final void execute() throws IOException {
        ChatSessionManager manager = ChatSessionManager.getInstance();
        this.listener = manager.getCurrentScreen();
        this.owner = manager.getMainScreen();
        perform();
    }

    /** Handles the packet. */
    public abstract void perform() throws IOException;
}
