package unnamed;

import javax.microedition.rms.RecordStoreException;

/** The server took our new signed pre-key: the next rotation is due in 30 days. */
final class RotatePreKeySuccessTask extends SendTask {

    private final KeyManager owner;

    RotatePreKeySuccessTask(KeyManager owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final boolean run() {
        try {
            KeyManager.scheduleRotationStatic(owner);
        } catch (RecordStoreException e) {
            AppUtils.logEntry(-708839203925561052L, new Object[] { String.valueOf(e) });
        }
        KeyManager.setLastRotation(owner, System.currentTimeMillis());
        KeyManager.clearNextRotation(owner, 0L);
        return true;
    }
}
