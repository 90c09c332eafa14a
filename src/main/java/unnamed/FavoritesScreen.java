/*
 * Favorites tab that builds its FavoritesList lazily and offers action and sort menu items. While
 * the connection state is non-zero it shows a spinner in place of the tab icon. Each input is
 * handed to a fresh FavoritesCommandHandler, which reads this screen's commands through the static
 * accessors.
 */
package unnamed;

import java.util.Vector;

public final class FavoritesScreen extends ListItemBase {

   private final ImageSprite favIcon = new ImageSprite("/565-fav.png");
   private final ImageSprite favActiveIcon = new ImageSprite("/565-fav-active-2.png");
   private final MenuCommand openCommand = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 1);
   private final MenuCommand unblockCommand = new MenuCommand(LangResources.getString(440), MenuCommand.PRIORITY_10, 1);
   private final MenuCommand infoCommand = new MenuCommand(LangResources.getString(461), MenuCommand.PRIORITY_10, 0);
   private MenuCommand sortCommand = new MenuCommand(LangResources.getString(370), MenuCommand.PRIORITY_12, 4);
   private MenuCommand actionCommand = new MenuCommand(LangResources.getString(344), MenuCommand.PRIORITY_12, 3);
   /**
    * Null until getContent first runs; refresh and getItems work on the instance created there.
    */
   public MessageListView list;
   private ImageItem busyIcon = null;

   public FavoritesScreen(MainScreen owner, int tabIndex) {
      super(owner, tabIndex);
   }

   public final void refresh() {
      if(this.list != null) {
         this.list.reset();
      }

   }

   /**
    * Creates the list once and returns the same instance afterwards.
    */
   public final ListModel getContent() {
      if(this.list == null) {
         this.list = new FavoritesList(this.openCommand, this.unblockCommand, this.infoCommand, super.owner);
      }

      return this.list;
   }

   public final Widget getCurrentItem() {
      int state;
      if((state = ChatSessionManager.getInstance().getConnectionState()) != 0) {
         // The spinner is built once per busy period, with a 100 ms animation delay. It is dropped
         // as soon as the state returns to 0, so the next busy period starts a new one.
         if(this.busyIcon == null) {
            this.busyIcon = new ImageItem(ImageAssets.smallSpinner, 19, 19);
            this.busyIcon.setAnimationDelay(100L);
         }

         return this.busyIcon;
      } else {
         this.busyIcon = null;
         if(super.currentItem == null) {
            super.currentItem = new ImageItem(this.favIcon, 22, 22);
         }

         return super.currentItem;
      }
   }

   public final void setCurrentItem(Widget item, boolean active) {
      // The spinner is left alone so its animation is not replaced by the favorite icon.
      if(item instanceof ImageItem && item != this.busyIcon) {
         ((ImageItem)item).setImage(!active?this.favIcon:this.favActiveIcon, 22, 22);
      }

   }

   public final Vector getItems() {
      Vector items;
      (items = new Vector(2)).addElement(this.actionCommand);
      // Sort is offered only when the list has at least one row, and the action item is always
      // first; this relies on getContent having created the list.
      if(this.list.getRowCount() > 0) {
         items.addElement(this.sortCommand);
      }

      return items;
   }

   public final boolean handleInput(MenuCommand command, int index, ListModel model) {
      return (new FavoritesCommandHandler(this, (byte)0)).handleCommand(command, index);
   }

   static MenuCommand getSortCommand(FavoritesScreen screen) {
      return screen.sortCommand;
   }

   static MenuCommand getActionCommand(FavoritesScreen screen) {
      return screen.actionCommand;
   }

   static MenuCommand getOpenCommand(FavoritesScreen screen) {
      return screen.openCommand;
   }

   static MenuCommand getUnblockCommand(FavoritesScreen screen) {
      return screen.unblockCommand;
   }

   static MenuCommand getInfoCommand(FavoritesScreen screen) {
      return screen.infoCommand;
   }

}
