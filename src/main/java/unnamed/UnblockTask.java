/*
 * Confirmed unblock from ShareScreen: marks the jid's recent-chats entry false, then refreshes the
 * third and first tabs.
 */
package unnamed;

final class UnblockTask extends SafeTask {

   private final String jid;
   private final ShareScreen screen;


   UnblockTask(ShareScreen screen, String name, String jid) {
      super(name);
      this.screen = screen;
      this.jid = jid;
   }

   public final void execute() {
      ChatSessionManager.getInstance().getRecentChats().setEntry(this.jid, false);
      this.screen.resetThirdItem();
      this.screen.resetFirstItem();
   }
}
