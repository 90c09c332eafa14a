package unnamed;

import java.util.Vector;

/** The media transfers (uploads, scalings) running: a transfer is dropped once it is finished. */
public final class TransferTracker {
    private final Vector running = new Vector();

    public final synchronized void update(Object transfer, boolean finished) {
        if (finished) {
            this.running.removeElement(transfer);
        } else if (!this.running.contains(transfer)) {
            this.running.addElement(transfer);
        }
    }
}
