package unnamed;

import java.util.Vector;

/**
 * The Chats tab of the main screen: the chats, latest first. While the search
 * field holds text the tab searches the contacts, so that a chat can be
 * started with anyone.
 */
public final class ChatsScreen extends ListItemBase {
   private final MenuCommand openCommand = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 1);
   private MessageListView chats;
   private final MenuCommand newGroupCommand = new MenuCommand(LangResources.getString(303), MenuCommand.PRIORITY_12, 4);
   private final MenuCommand newBroadcastCommand = new MenuCommand(LangResources.getString(301), MenuCommand.PRIORITY_12, 3);
   private FileListView contacts;

   public ChatsScreen(MainScreen owner, int tabIndex) {
      super(owner, tabIndex);
   }

   /** The chats. */
   public final ListModel getListModel() {
      if (this.chats == null) {
         this.chats = new ChatRows(this.openCommand);
         this.chats.setTheme(this.owner);
      }
      return this.chats;
   }

   /** The contacts, searched while the search field holds text. */
   public final ListModel getGroupModel() {
      if (this.contacts == null) {
         this.contacts = new FileListView(this.openCommand, null, 2);
         this.contacts.setTheme(this.owner);
      }
      return this.contacts;
   }

   public final void refresh() {
      if (this.chats != null) {
         this.chats.reset();
      }
      if (this.contacts != null) {
         this.contacts.reset();
      }
   }

   public final ListModel getContent() {
      return getListModel();
   }

   public final Widget getCurrentItem() {
      if (this.currentItem == null) {
         this.currentItem = new ImageItem(ImageAssets.groupTabIcon, 22, 22);
      }
      return this.currentItem;
   }

   public final void setCurrentItem(Widget item, boolean active) {
      // the tab has one icon, selected or not
   }

   /** New group and new broadcast list, in the Options menu of the tab. */
   public final Vector getItems() {
      Vector items = new Vector(2);
      items.addElement(this.newBroadcastCommand);
      items.addElement(this.newGroupCommand);
      return items;
   }

   public final boolean handleInput(MenuCommand command, int index, ListModel model) {
      if (command == this.newGroupCommand) {
         ChatSessionManager.getInstance().setScreen(new NewGroupScreen(this.owner));
         return true;
      }
      if (command == this.newBroadcastCommand) {
         ChatSessionManager.getInstance().setScreen(new BroadcastListScreen(this.owner, new Vector()));
         return true;
      }
      if (command != this.openCommand) {
         return false;
      }
      String jid = jidAt(index, model);
      if (jid != null) {
         ChatSessionManager.getInstance().setScreen(new ChatScreen(jid));
      }
      return true;
   }

   /** The contact of the chat at the given row. */
   public final CacheEntry3 getChat(int index, ListModel model) {
      return ChatSessionManager.getInstance().lookupContact(jidAt(index, model));
   }

   /** The row is selected: a chat not looked at yet no longer stands out. */
   public final void sendMessage(int index, ListModel model) {
      String jid = jidAt(index, model);
      if (jid == null) {
         return;
      }
      ChatEntry chat = ChatSessionManager.getInstance().getConnection().getEntry(jid);
      if (chat != null && chat.info != null && !chat.info.viewed) {
         chat.info.viewed = true;
         this.owner.contentView.repaint();
      }
   }

   /** The chats, latest first (not the broadcast lists), each with its last message, time and unread count. */
   private static final class ChatRows extends MessageListView {
      ChatRows(MenuCommand open) {
         super(open, null, null);
      }

      protected final Vector loadItems() {
         ChatStore store = ChatSessionManager.getInstance().getConnection();
         if (!store.loaded) {
            return null; // read again when shown, once the stored chats are in (InitTask)
         }
         Vector list = store.sortedEntries();
         Vector jids = new Vector(list.size());
         for (int i = 0; i < list.size(); i++) {
            if (!((ChatEntry) list.elementAt(i)).isBroadcast()) {
               jids.addElement(((ChatEntry) list.elementAt(i)).jid);
            }
         }
         return jids;
      }

      public final ItemRenderer getItem(int i) {
         ChatEntry chat = ChatSessionManager.getInstance().getConnection().getEntry(getJid(i));
         if (chat == null) {
            return super.buildInfo(getJid(i));
         }
         FileListItem item = new FileListItem(chat, getTheme());
         if (chat.info != null && !chat.info.viewed) {
            item.markUnviewed();
         }
         return item;
      }
   }

   private static String jidAt(int index, ListModel model) {
      if (!(model instanceof MessageListView)) {
         return null;
      }
      try {
         return ((MessageListView) model).getJid(index);
      } catch (IllegalArgumentException e) {
         AppUtils.logEntry(9150283179570120787L, new Object[]{String.valueOf(index), e});
         return null;
      }
   }
}
