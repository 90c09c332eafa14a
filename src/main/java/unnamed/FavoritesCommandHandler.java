/*
 * Turns a menu command chosen on the favorites screen into an action, matching the command by
 * identity against the screen's own command objects. Sorting runs on a background
 * SortFavoritesTask. Unblocking goes through a confirmation dialog that runs FavoriteOpenTask.
 * Opening and info look up the row's jid and push a chat or profile screen through
 * ChatSessionManager.
 */
package unnamed;

import java.io.IOException;

final class FavoritesCommandHandler {

   private final FavoritesScreen screen;

   private FavoritesCommandHandler(FavoritesScreen screen) {
      this.screen = screen;
   }

   /**
    * Returns false only for a command this screen does not own, so the caller can pass it on;
    * every other path that returns ends in true, including those that only log.
    */
   public final boolean handleCommand(MenuCommand command, int index) {
      if(command == FavoritesScreen.getSortCommand(this.screen)) {
         (new SortFavoritesTask(this, "sort favs")).start();
      } else if(command == FavoritesScreen.getActionCommand(this.screen)) {
         ChatSessionManager.getInstance().sendAction();
      } else {
         String jid;
         if(command == FavoritesScreen.getOpenCommand(this.screen)) {
            // The row second from the end switches the owner to its third tab instead of opening a
            // chat; with 5 rows, index 3 does this.
            if(index == this.screen.list.getRowCount() - 2) {
               this.screen.owner.switchToTab(this.screen.owner.thirdTabIndex);
               return true;
            }

            try {
               jid = this.screen.list.getJid(index);
            } catch (IllegalArgumentException e) {
               AppUtils.logEntry(9150283179570120787L, new Object[]{String.valueOf(index), e});
               return true;
            }

            ChatScreen conversation = new ChatScreen(jid);
            ChatSessionManager.getInstance().setScreen(conversation);
         } else if(command == FavoritesScreen.getUnblockCommand(this.screen)) {
            jid = this.screen.list.getJid(index);
            String prompt = LangResources.getString(425);
            Dialogs.showConfirm(prompt, new FavoriteOpenTask(this, jid), this.screen.owner, false);
         } else {
            if(command != FavoritesScreen.getInfoCommand(this.screen)) {
               return false;
            }

            try {
               jid = this.screen.list.getJid(index);
            } catch (IllegalArgumentException e) {
               AppUtils.logEntry(9150283179570120787L, new Object[]{String.valueOf(index), e});
               return true;
            }

            CachedRecord profile;
            try {
               profile = ChatSessionManager.getInstance().loadProfile(jid);
            } catch (IOException e) {
               AppUtils.logEntry(502007311762681466L, new Object[]{String.valueOf(AppUtils.maskJid(jid)), e});
               return true;
            }

            if(jid == null) {
               AppUtils.logEntry(2486988171467078326L, new Object[]{String.valueOf(AppUtils.maskJid(jid))});
               return true;
            }

            SupportModule module = new SupportModule(profile, this.screen.owner, jid);
            ChatSessionManager.getInstance().setScreen(module);
         }
      }

      return true;
   }

   /**
    * Package constructor used by FavoritesScreen.handleInput; the byte argument is ignored.
    */
   FavoritesCommandHandler(FavoritesScreen screen, byte unused) {
      this(screen);
   }

   /**
    * Lets SortFavoritesTask reach the screen, and through it the tab owner.
    */
   static FavoritesScreen getOwner(FavoritesCommandHandler handler) {
      return handler.screen;
   }
}
