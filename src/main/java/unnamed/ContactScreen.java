/*
 * Provides the contacts tab of the main screen. It builds three menu commands, lazily creates the
 * ContactList2 model that shows the rows, and swaps between normal and active icons for its tab
 * item. Every command goes to a new ContactCommandHandler, which reads the commands and the list
 * back through the static accessors.
 */
package unnamed;

import java.util.Vector;

final class ContactScreen extends ListItemBase {
   private final ImageSprite normalIcon = new ImageSprite("/565-contact.png");
   private final ImageSprite activeIcon = new ImageSprite("/565-contact-active-2.png");
   private final MenuCommand selectCommand;
   private MenuCommand firstCommand;
   private MenuCommand secondCommand;
   private ContactList2 contactList;

   public ContactScreen(MainScreen parent, int index) {
      super(parent, index);
      this.selectCommand = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 1);
      this.firstCommand = new MenuCommand(LangResources.getString(193), MenuCommand.PRIORITY_12, 4);
      this.secondCommand = new MenuCommand(LangResources.getString(343), MenuCommand.PRIORITY_12, 3);
   }

   /**
    * Does nothing before getContent has created the list; otherwise clears its busy state and
    * re-arms its first hasMore.
    */
   public final void refresh() {
      if(this.contactList != null) {
         this.contactList.reset();
      }

   }

   public final ListModel getContent() {
      if(this.contactList == null) {
         this.contactList = new ContactList2(this.owner);
         this.contactList.setCommand(this.selectCommand);
      }

      return this.contactList;
   }

   public final Vector getItems() {
      // The second command is added ahead of the first, fixing their menu order.
      Vector items;
      (items = new Vector(2)).addElement(this.secondCommand);
      items.addElement(this.firstCommand);
      return items;
   }

   public final Widget getCurrentItem() {
      if(this.currentItem == null) {
         this.currentItem = new ImageItem(this.normalIcon, 22, 22);
      }

      return this.currentItem;
   }

   public final void setCurrentItem(Widget widget, boolean active) {
      if(widget instanceof ImageItem) {
         ((ImageItem)widget).setImage(!active?this.normalIcon:this.activeIcon, 22, 22);
      }

   }

   /**
    * The model argument is not used; the handler finds the list through getContactList, which is
    * null until getContent has run.
    */
   public final boolean handleInput(MenuCommand command, int index, ListModel model) {
      return (new ContactCommandHandler(this)).handleCommand(command, index);
   }

   static MenuCommand getSecondCommand(ContactScreen screen) {
      return screen.secondCommand;
   }

   static MenuCommand getSelectCommand(ContactScreen screen) {
      return screen.selectCommand;
   }

   static MenuCommand getFirstCommand(ContactScreen screen) {
      return screen.firstCommand;
   }

   static ContactList2 getContactList(ContactScreen screen) {
      return screen.contactList;
   }
}
