package unnamed;

import java.util.Vector;

final class HotSyncResetRunnable extends Action {
    private final HotSyncResetTask task;

    HotSyncResetRunnable(HotSyncResetTask task, String name) {
        super(name);
        this.task = task;
    }

    public final void perform() {
        App.getConnectionOf(HotSyncResetTask.getOwner(this.task)).reset();
        App.getProfilesOf(HotSyncResetTask.getOwner(this.task)).clear();
        App.getContactCacheOf(HotSyncResetTask.getOwner(this.task)).clear();
        App.getNameCacheOf(HotSyncResetTask.getOwner(this.task)).clear();
        App.getDisplayNamesOf(HotSyncResetTask.getOwner(this.task)).clear();
        HotSyncResetTask.getOwner(this.task).listeners = new Vector();
        App.resetContactCount(HotSyncResetTask.getOwner(this.task), -1);
        FavoritesList favorites = new FavoritesList();
        favorites.load();
        App.setFavoritesOf(HotSyncResetTask.getOwner(this.task), favorites);
        if (App.getMainScreenOf(HotSyncResetTask.getOwner(this.task)) != null) {
            App.getMainScreenOf(HotSyncResetTask.getOwner(this.task)).rebuild(false);
        }
        if (((HotSyncResetTask)this.task).owner != null) {
            ((HotSyncResetTask)this.task).owner.refreshAll();
        }
    }
}
