/*
 * Runs on the display thread and clears the session manager's cached contact data, then loads
 * favorites and installs them. When clearStore is true, the favorites are also reset and saved. It
 * then resets the main screen's tabs, reports to the reply handler and refreshes the task's owner.
 */
package unnamed;

import java.util.Vector;

final class NameCacheResetRunnable extends Action {
    private final boolean clearStore;
    private final ReplyHandler reply;
    private final NameCacheResetTask task;

    NameCacheResetRunnable(NameCacheResetTask task, String name, boolean clearStore, ReplyHandler reply) {
        super(name);
        this.task = task;
        this.clearStore = clearStore;
        this.reply = reply;
    }

    public final void perform() {
        // The connection is reset only when clearStore is false; a true value keeps it and clears
        // the saved favorites instead.
        if (!this.clearStore) {
            ChatSessionManager.getConnectionOf(NameCacheResetTask.getOwner(this.task)).reset();
        }
        ChatSessionManager.getProfilesOf(NameCacheResetTask.getOwner(this.task)).clear();
        ChatSessionManager.getContactCacheOf(NameCacheResetTask.getOwner(this.task)).clear();
        ChatSessionManager.getNameCacheOf(NameCacheResetTask.getOwner(this.task)).clear();
        ChatSessionManager.getDisplayNamesOf(NameCacheResetTask.getOwner(this.task)).clear();
        NameCacheResetTask.getOwner(this.task).listeners = new Vector();
        ChatSessionManager.resetContactCount(NameCacheResetTask.getOwner(this.task), -1);
        Favorites favorites = new Favorites();
        favorites.load();
        if (this.clearStore) {
            favorites.reset();
            favorites.save();
        }
        ChatSessionManager.setFavoritesOf(NameCacheResetTask.getOwner(this.task), favorites);
        AppUtils.logEntry(-8954226183867895252L, new Object[0]);
        if (ChatSessionManager.getMainScreenOf(NameCacheResetTask.getOwner(this.task)) != null) {
            ChatSessionManager.getMainScreenOf(NameCacheResetTask.getOwner(this.task)).resetTabs(false);
        }
        if (this.reply != null) {
            // Reports success to the waiting handler and passes the clearStore flag back.
            this.reply.onResult(null, true, this.clearStore, (byte)0, "");
        }
        if (this.task.owner != null) {
            this.task.owner.refreshAll();
        }
    }
}
