package unnamed;

final class FavoriteOpenTask implements Runnable {

   private final String jid;
   private final FavoritesCommandHandler handler;

   FavoriteOpenTask(FavoritesCommandHandler handler, String jid) {
      this.handler = handler;
      this.jid = jid;
   }

   public final void run() {
      ChatSessionManager.getInstance().getRecentChats().removeChat(this.jid, false);
   }
}
