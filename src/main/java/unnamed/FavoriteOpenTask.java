/*
 * Confirmation callback that, when run, marks the stored jid's recent-chats entry false through
 * the shared ChatSessionManager.
 */
package unnamed;

final class FavoriteOpenTask implements Runnable {

   private final String jid;
   private final FavoritesCommandHandler handler;

   FavoriteOpenTask(FavoritesCommandHandler handler, String jid) {
      this.handler = handler;
      this.jid = jid;
   }

   public final void run() {
      ChatSessionManager.getInstance().getRecentChats().setEntry(this.jid, false);
   }
}
