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
        if (!this.clearStore) {
            App.getConnectionOf(NameCacheResetTask.getOwner(this.task)).reset();
        }
        App.getProfilesOf(NameCacheResetTask.getOwner(this.task)).clear();
        App.getContactCacheOf(NameCacheResetTask.getOwner(this.task)).clear();
        App.getNameCacheOf(NameCacheResetTask.getOwner(this.task)).clear();
        App.getDisplayNamesOf(NameCacheResetTask.getOwner(this.task)).clear();
        NameCacheResetTask.getOwner(this.task).listeners = new Vector();
        App.resetContactCount(NameCacheResetTask.getOwner(this.task), -1);
        FavoritesList favorites = new FavoritesList();
        favorites.load();
        if (this.clearStore) {
            favorites.reset();
            favorites.save();
        }
        App.setFavoritesOf(NameCacheResetTask.getOwner(this.task), favorites);
        AppUtils.logEntry(-8954226183867895252L, new Object[0]);
        if (App.getMainScreenOf(NameCacheResetTask.getOwner(this.task)) != null) {
            App.getMainScreenOf(NameCacheResetTask.getOwner(this.task)).rebuild(false);
        }
        if (this.reply != null) {
            this.reply.onResult(null, true, this.clearStore, (byte)0, "");
        }
        if (((NameCacheResetTask)this.task).owner != null) {
            ((NameCacheResetTask)this.task).owner.refreshAll();
        }
    }
}
