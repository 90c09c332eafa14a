/*
 * List model for the favorites tab that adds a reserved footer row and puts an info command on
 * ordinary rows.
 */
package unnamed;

import java.util.Vector;

final class FavoritesList extends MessageListView {

   private final int footerIndex;
   private final MenuCommand infoCommand;

   public FavoritesList(MenuCommand openCommand, MenuCommand unblockCommand, MenuCommand infoCommand, Screen owner) {
      super(openCommand, unblockCommand, owner);
      this.infoCommand = infoCommand;
      // The footer takes the next free index; getRowCommand and getItem compare against it after
      // toAbsolute conversion.
      this.footerIndex = this.nextIndex();
      this.reserveIndex(0xF6);
   }

   public final MenuCommand getRowCommand(int index) {
      return index == this.toAbsolute(this.footerIndex)?super.primary:super.getRowCommand(index);
   }

   public final Vector getRowItems(int index) {
      Vector items = super.getRowItems(index);
      if(!this.isOwnIndex(index)) {
         // Rows without base items still get a one-slot vector so the info command can be added.
         if(items == null) {
            items = new Vector(1);
         }

         items.addElement(this.infoCommand);
      }

      return items;
   }

   public final ItemRenderer getItem(int index) {
      return index == this.toAbsolute(this.footerIndex)?new TextItemRenderer(TextUtils2.plainFont, 5264208, LangResources.getString(420)):super.getItem(index);
   }

}
