/*
 * Background thread that sorts the favorites, deactivates the favorites tab on its owner with
 * false, then saves the sorted list.
 */
package unnamed;

final class SortFavoritesTask extends SafeThread {

   private final FavoritesCommandHandler handler;

   SortFavoritesTask(FavoritesCommandHandler handler, String name) {
      super(name);
      this.handler = handler;
   }

   public final void execute() {
      ChatSessionManager.getInstance().getFavorites().sort();
      FavoritesCommandHandler.getOwner(this.handler).owner.deactivateTab(FavoritesCommandHandler.getOwner(this.handler), false);
      ChatSessionManager.getInstance().getFavorites().save();
   }
}
