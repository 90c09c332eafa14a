/*
 * Maps a menu command from the contacts tab to its action, telling commands apart by identity
 * against the three commands ContactScreen created. The select command opens the chosen row in a
 * new SupportModule, but only after the index passes two checks: the list's row count and the size
 * of the manager's listeners vector.
 */
package unnamed;

import java.util.Vector;

public final class ContactCommandHandler {
   private final ContactScreen screen;

   public ContactCommandHandler(ContactScreen screen) {
      this.screen = screen;
   }

   /**
    * Returns false only for a command that is none of the screen's three, so the caller can handle
    * it elsewhere.
    */
   public final boolean handleCommand(MenuCommand command, int index) {
      if(command == ContactScreen.getSecondCommand(this.screen)) {
         ChatSessionManager.getInstance().sendAction();
      } else if(command == ContactScreen.getSelectCommand(this.screen)) {
         this.openContact(index);
      } else {
         if(command != ContactScreen.getFirstCommand(this.screen)) {
            return false;
         }

         AddContactScreen.openAddContact((CachedRecord)null);
      }

      return true;
   }

   private void openContact(int index) {
      if(ContactScreen.getContactList(this.screen) == null) {
         return;
      }

      int count = ContactScreen.getContactList(this.screen).getRowCount();
      // Index 5 with 5 rows fails here and is logged; while the list is busy its row count is 0,
      // so every index is logged.
      if(index >= 0 && index < count) {
         Vector entries;
         if((entries = ChatSessionManager.getInstance().listeners) != null && index < entries.size()) {
            ChatSessionManager manager = ChatSessionManager.getInstance();
            CachedRecord record = ContactList2.getEntry(index);
            SupportModule module = new SupportModule(record, this.screen.owner, (String)null);
            manager.setScreenInternal(module, true);
         } else {
            AppUtils.logEntry(-3041789848508782660L, new Object[]{index + "", (entries != null?entries.size():-1) + ""});
         }
      } else {
         AppUtils.logEntry(2913382478864881447L, new Object[]{index + "", count + ""});
      }
   }
}
