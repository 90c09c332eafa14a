package unnamed;

import java.io.IOException;

/**
 * Opens the link to the background MIDlet, trying again a few times while
 * the background MIDlet is not yet listening.
 */
final class ClientThread extends SafeThread {
    private final ChatSessionManager owner;

    ClientThread(ChatSessionManager owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final void execute() throws InterruptedException {
        LocalConnectionHandler transport = ChatSessionManager.getTransportOf(this.owner);
        long delay = 500L;
        for (int attempt = 0; attempt < 6; attempt++) {
            // a pause before each attempt: a link just lost is not opened again at once
            Thread.sleep(delay);
            try {
                transport.connect(this.owner, this.owner);
                AppUtils.logEntry(-1250961783312390470L, new Object[] { new StringBuffer().append(attempt).toString() });
                return;
            }
            catch (IOException e) {
                AppUtils.logEntry(7714085021352864187L, new Object[] { new StringBuffer().append(attempt).toString(), e });
            }
            delay *= 2L;
        }
    }
}
