/*
 * Runs on the display thread and discards the session manager's contact state. It resets the
 * connection, clears the profile, contact, name and display-name caches, replaces the listener
 * vector and sets the contact count to -1. Then it installs freshly loaded favorites, resets the
 * main screen's tabs if one exists, and asks the task's owner to refresh.
 */
package unnamed;

import java.util.Vector;

final class HotSyncResetRunnable extends Action {
    private final HotSyncResetTask task;

    HotSyncResetRunnable(HotSyncResetTask task, String name) {
        super(name);
        this.task = task;
    }

    public final void perform() {
        ChatSessionManager.getConnectionOf(HotSyncResetTask.getOwner(this.task)).reset();
        ChatSessionManager.getProfilesOf(HotSyncResetTask.getOwner(this.task)).clear();
        ChatSessionManager.getContactCacheOf(HotSyncResetTask.getOwner(this.task)).clear();
        ChatSessionManager.getNameCacheOf(HotSyncResetTask.getOwner(this.task)).clear();
        ChatSessionManager.getDisplayNamesOf(HotSyncResetTask.getOwner(this.task)).clear();
        HotSyncResetTask.getOwner(this.task).listeners = new Vector();
        ChatSessionManager.resetContactCount(HotSyncResetTask.getOwner(this.task), -1);
        Favorites favorites = new Favorites();
        favorites.load();
        ChatSessionManager.setFavoritesOf(HotSyncResetTask.getOwner(this.task), favorites);
        if (ChatSessionManager.getMainScreenOf(HotSyncResetTask.getOwner(this.task)) != null) {
            ChatSessionManager.getMainScreenOf(HotSyncResetTask.getOwner(this.task)).resetTabs(false);
        }
        // This is the owner field the task inherits, which is distinct from the session manager
        // reached through getOwner.
        if (this.task.owner != null) {
            this.task.owner.refreshAll();
        }
    }
}
