package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * Moves the account to the number it is being changed to: asks the server to change
 * the number and, once it has, makes that number the account's.
 */
final class UpdateTask implements Runnable, ErrorCallback {

    private final String account;

    UpdateTask(String account) {
        this.account = account;
    }

    public final void start(StanzaProcessor chat) {
        byte[] password;
        try {
            String stored = PrivacyStore.getString(34);
            if (stored == null || stored.length() == 0) {
                AppUtils.logEntry(0L, new Object[] { "number change: no password" });
                return;
            }
            password = Base64Codec.decode(stored);
        } catch (RecordStoreException e) {
            AppUtils.logEntry(0L, new Object[] { "number change: password not read", e });
            return;
        }
        chat.changeNumber(account, password, this, this);
    }

    /** The server has changed the number. */
    public final void run() {
        try {
            PrivacyStore.setString(5, account);
            AppUtils.logEntry(0L, new Object[] { "number changed" });
        } catch (RecordStoreException e) {
            AppUtils.logEntry(0L, new Object[] { "number change not saved", e });
        }
    }

    public final void onError(int error) {
        AppUtils.logEntry(0L, new Object[] { "number change failed", String.valueOf(error) });
    }
}
