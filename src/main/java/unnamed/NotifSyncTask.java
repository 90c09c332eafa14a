/*
 * Syncs one jid's notification status and reports the outcome through an ErrorCallback. run asks
 * notifStore for a Boolean; when the answer is true, the Favorites list is loaded, updated for jid
 * and saved. The task registers itself as its own callback, so onComplete reads the answer that
 * run stored.
 */
package unnamed;

final class NotifSyncTask extends NetTask implements DoneCallback {

    public NotifSyncTask(final MessagingService store, String jid, boolean status, ErrorCallback statusSink,
                         Cache notifStore) {
        super("sync notif", null);
		this.store = store;
        this.resultFlagTmp = null;
        this.callback = this;
        this.statusSink = statusSink;
        this.jid = jid;
        this.status = status;
        this.notifStore = notifStore;
    }

    private final boolean status;
    /** The jid to sync the notification status of */
    private final String jid;
    private final ErrorCallback statusSink;

    private final Cache notifStore;

    /**
     * Stays null when the lookup throws or returns null; onComplete then logs and reports nothing.
     */
    private Boolean resultFlagTmp;
    
	private final MessagingService store;

    public final boolean run() {

        try {
            resultFlagTmp = notifStore.getBoolean(jid, status);
        } catch (Throwable e) {
            AppUtils.logEntry(3735017177477010739L, new Object[]{e});
            return false;
        }
        if (resultFlagTmp == null) {
            return false;
        }

        // Outcome is OK: update the notif file
        if (resultFlagTmp) {
            Favorites fl = new Favorites();
            if (!fl.load()) {
                return false;
            }
            // Status true adds jid to the list; false sets its entry to false instead.
            if (status) {
                fl.add(jid);
            } else {
                fl.set(jid, false);
            }
            if (!fl.save()) {
                return false;
            }
        }
        return true;
    }

    public final void onComplete() {
        if (resultFlagTmp == null) {
            AppUtils.logEntry(-1376769860051729552L, new Object[]{});
            return;
        }
        // Reports 0 when notifStore answered true and 1 when it answered false.
        statusSink.onError(resultFlagTmp.booleanValue() ? 0 : 1);
    }
}
