/*
 * Confirmed-send task from ShareScreen. If the screen holds a message, it forwards that message to
 * the jid; otherwise it opens that chat and attaches the screen's pending transfer.
 */
package unnamed;

final class ForwardMessageTask extends SafeTask {

   private final String jid;
   private final ShareScreen screen;


   ForwardMessageTask(ShareScreen screen, String name, String jid) {
      super(name);
      this.screen = screen;
      this.jid = jid;
   }

   public final void execute() {
      if(ShareScreen.getItem(this.screen) != null) {
         ShareScreen.forwardItem(ShareScreen.getItem(this.screen), this.jid);
      } else {
         ChatScreen conversation = new ChatScreen(this.jid);
         ChatSessionManager.getInstance().setScreen(conversation);
         conversation.attachTransfer(ShareScreen.getProvider(this.screen));
      }

   }
}
