/*
 * Picker screen for choosing a chat to forward a message to, or to send a pending transfer into.
 * Three tabs, each a FileListView shown through a ContactListView, share one search field that
 * moves to whichever tab is selected. Send resolves the selected row's jid and, after
 * confirmation, runs the task from createForwardTask. Unblock confirms and runs UnblockTask, which
 * refreshes the first and third tabs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ShareScreen extends Screen implements IndexChangeListener {

   /**
    * Tab icons in the same order as the lists built in the constructor, indexes 0 to 2.
    */
   private static final ImageSprite[] tabIcons = new ImageSprite[]{new ImageSprite("/565-share-recents.png"), ImageAssets.groupTabIcon, new ImageSprite("/565-share-contacts.png")};
   /**
    * The public constructors set at most one of message and transfer; ForwardMessageTask forwards
    * the message when present and otherwise attaches the transfer.
    */
   private Message message;
   private final TransferTask transfer;
   private final FileListView[] lists;
   private final ContactListView[] listViews;
   private final TextInputField2 searchField = new TextInputField2(this, null, 32, 524288, -1, 1, 1);
   private Screen previousScreen;
   private final TabbedListPanel tabs;
   private int selectedTab;
   private final MenuCommand sendCommand;
   private final MenuCommand unblockCommand;
   private final MenuCommand backCommand;
   private final MenuCommand searchCommand;


   public ShareScreen(Screen previousScreen, Message message) {
      this(previousScreen, message, (TransferTask)null);
   }

   public ShareScreen(Screen previousScreen, TransferTask transfer) {
      this(previousScreen, (Message)null, transfer);
   }

   /**
    * Protected so subclasses can reuse the layout while overriding the title, footer, forward task
    * or back navigation.
    */
   protected ShareScreen(Screen previousScreen, Message message, TransferTask transfer) {
      this.sendCommand = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 1);
      this.unblockCommand = new MenuCommand(LangResources.getString(440), MenuCommand.PRIORITY_12, 1);
      this.backCommand = new MenuCommand(LangResources.getString(89), MenuCommand.PRIORITY_14, 1);
      this.searchCommand = new MenuCommand(LangResources.getString(356), MenuCommand.PRIORITY_12, 5);
      this.message = message;
      this.previousScreen = previousScreen;
      this.transfer = transfer;
      Container container = new Container(8L, true);
      this.addComponent(container);
      container.add(new SectionHeader(this.getTitle()));
      this.tabs = new TabbedListPanel(tabIcons);
      container.add(this.tabs);
      this.searchField.setMargins(14, 11, 8, 16);
      // The field and then the separator are inserted ahead of the tab menu, so the separator sits
      // between them.
      this.tabs.insertChildBefore(this.searchField, this.tabs.getMenu());
      ShareSeparator separator = new ShareSeparator(this, 0L);
      this.tabs.insertChildBefore(separator, this.tabs.getMenu());
      this.lists = new FileListView[]{new FileListView(this.sendCommand, this.unblockCommand, 0), new FileListView(this.sendCommand, this.unblockCommand, 1), new FileListView(this.sendCommand, this.unblockCommand, 2)};
      this.listViews = new ContactListView[this.lists.length];

      for(int index = 0; index < this.lists.length; ++index) {
         ContactListView view;
         this.listViews[index] = view = new ContactListView(this.lists[index]);
         view.setBackgroundColor(-1);
         this.tabs.addItem(view);
         this.lists[index].setTheme(this);
      }

      this.tabs.setListener((IndexChangeListener) this);
      this.searchField.addListener(this);
      this.selectedTab = 0;
      // Only the view of the selected tab holds the search field; onSelectedIndexChanged moves it.
      this.listViews[this.selectedTab].attachField(this.searchField);
      this.addItem(this.backCommand);
      // The search item is offered only on one-key-back devices; onSelect adds and removes it
      // afterwards.
      if(Widget.hasOneKeyBack) {
         this.addItem(this.searchCommand);
      }

      this.configureHandler(null, null, this.tabs, this.tabs.getMainList(), this.getHeight(), true);
      if(Widget.hasGestures) {
         this.setFocus2(this.listViews[this.selectedTab]);
      }

   }

   public String getTitle() {
      return LangResources.getString(250);
   }

   public SafeTask createForwardTask(String jid) {
      return new ForwardMessageTask(this, "forward msg", jid);
   }

   /**
    * Builds a copy of the message addressed to jid, carrying over caption, media fields, details
    * and extras. It then opens that chat and sends the copy, as media when its type is
    * downloadable.
    */
   public static void forwardItem(Message original, String jid) {
      Message copy = new Message(jid, original.getBytes(), null);
      MediaInfo copyMedia = null;
      MediaInfo originalMedia = null;
      if(original.mediaInfo != null) {
         originalMedia = (MediaInfo)original.mediaInfo;
         copyMedia = new MediaInfo(originalMedia, copy);
      }

      copy.caption = original.caption;
      copy.mediaType = original.mediaType;
      copy.mediaKey = original.mediaKey;
      copy.fileName = original.fileName;
      copy.dataFormat = original.dataFormat;
      copy.mediaExtra = original.mediaExtra;
      if(copy.mediaType != 0) {
         // A downloadable copy without a file name gets a fresh transfer id plus the extension for
         // the original MIME type.
         if(MediaInfo.isDownloadable(copy.mediaType) && (copy.fileName == null || copy.fileName.length() == 0)) {
            copy.fileName = new StringBuffer().append(TransferTask.newTransferId()).append('.').append(MediaInfo.extensionFor(original.mimeType)).toString();
         }

         // Raw inline data (format 0) is Base64-encoded into the copy and marked format 1. Media
         // type 4 is not encoded, and an IOException only writes a log entry.
         if(original.hasData() && original.mediaType != 4 && original.dataFormat == 0) {
            Base64Encoder encoder = new Base64Encoder();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            try {
               encoder.encode(original.getData(), stream);
               copy.dataFormat = 1;
               copy.setData(stream.toByteArray());
               AppUtils.logEntry(370374230673493581L, new Object[]{String.valueOf(stream.size())});
            } catch (IOException e) {
               AppUtils.logEntry(-3732023594020971243L, new Object[]{String.valueOf(e.toString())});
            }
         }

         // Without inline data, a cached thumbnail is tried; for messages sent by this device the
         // level is capped at 2, so level 3 reads level 2.
         if(!copy.hasData() && originalMedia.thumbnailLevel > 0) {
            int level = originalMedia.thumbnailLevel;
            if(original.key.fromMe) {
               level = Math.min(level, 2);
            }

            String thumbPath = FileCache.resolveThumbPath(original.key, level, true);
            byte[] thumbData;
            MediaEntry2 info;
            if((info = MediaCache2.readBytes(thumbData = AppUtils.readFileBytesQuietly(thumbPath), 0, thumbData.length)) != null) {
               // Only thumbnails at most 96 pixels each way are embedded: 96x80 is used, while
               // 120x90 is only logged.
               if(info.width <= 96 && info.height <= 96) {
                  copy.setData(thumbData);
                  copy.dataFormat = 1;
                  AppUtils.logEntry(4448197969734471293L, new Object[]{String.valueOf(thumbData.length), String.valueOf(info.width), String.valueOf(info.height)});
               } else {
                  AppUtils.logEntry(-3996954408665631168L, new Object[]{String.valueOf(level), String.valueOf(originalMedia.thumbnailLevel), String.valueOf(info.width), String.valueOf(info.height)});
               }
            } else {
               AppUtils.logEntry(261777543206484539L, new Object[]{String.valueOf(level), String.valueOf(originalMedia.thumbnailLevel)});
            }
         }

         // For type 1 media stored under the app's file root prefix, the copy's local path is
         // resolved through AppUtils.resolvePath; paths of 8 characters or fewer are skipped.
         if(original.mediaType == 1 && copyMedia.localPath != null && copyMedia.localPath.length() > 8 && copyMedia.localPath.startsWith(AppConstants.fileRootPrefix)) {
            copyMedia.localPath = AppUtils.resolvePath(copyMedia.localPath);
         }
      }

      copy.details = original.details;
      copy.extras = original.extras;
      ChatScreen conversation = new ChatScreen(jid);
      ChatSessionManager.getInstance().setScreen(conversation);
      if(MediaInfo.isDownloadable(copy.mediaType)) {
         AppUtils.logEntry(4298981740260800044L, new Object[]{String.valueOf(AppUtils.maskLastSegment(original.mimeType))});
         // Downloadable copies get status 512 and go through sendMedia with the copied media info
         // and local path.
         copy.status = 512;
         conversation.sendMedia(copyMedia, copyMedia.localPath, null, copy.caption, true, original.key.fromMe, false);
      } else {
         conversation.sendMessage(copy);
      }

   }

   /**
    * Confirmation text for sending, built from a language string and the jid's display name.
    */
   public String getFooter(String jid) {
      return LangResources.getStringWithArg(251, ChatSessionManager.getInstance().getDisplayName(jid));
   }

   public void goBack() {
      ChatSessionManager.getInstance().setScreen(this.previousScreen);
   }

   protected final void refocus() {
      super.refocus();
      if(Widget.hasGestures && !this.listViews[this.selectedTab].hasFocus()) {
         this.listViews[this.selectedTab].setFocus(true);
      }

   }

   public final void onSelectedIndexChanged(int index) {
      // Out-of-range indexes and reselection of the current tab are ignored; the field is detached
      // from the old view before it is attached to the new one.
      if(index >= 0 && index < this.listViews.length && index != this.selectedTab) {
         this.listViews[this.selectedTab].attachField((TextInputField2)null);
         this.selectedTab = index;
         this.listViews[index].attachField(this.searchField);
      }

   }

   /**
    * The superclass always sees the command first. Its result is returned only for commands this
    * screen does not handle; every command handled here returns true, even when no row is
    * selected.
    */
   public final boolean handleCommand(MenuCommand command, Widget source) {
      boolean handled = super.handleCommand(command, source);
      String jid;
      if(command == this.backCommand) {
         this.goBack();
      } else if(command == this.sendCommand) {
         if((jid = this.getSelectedPath()) == null) {
            return true;
         }

         // A group that fails isSendable just opens its chat with nothing forwarded; any other jid
         // needs confirmation before the forward task runs.
         if(!isSendable(jid)) {
            ChatScreen conversation = new ChatScreen(jid);
            ChatSessionManager.getInstance().setScreen(conversation);
         } else {
            Dialogs.showConfirm(this.getFooter(jid), this.createForwardTask(jid), this, true);
         }
      } else if(command == this.unblockCommand) {
         if((jid = this.getSelectedPath()) == null) {
            return true;
         }

         UnblockTask task = new UnblockTask(this, "unblock", jid);
         String prompt = LangResources.getString(441);
         Dialogs.showConfirm(prompt, task, this, false);
      } else {
         if(command != this.searchCommand) {
            return handled;
         }

         // Search reloads the current tab's view and moves focus to it.
         this.listViews[this.selectedTab].reload();
         this.setFocus2(this.listViews[this.selectedTab]);
      }

      return true;
   }

   /**
    * Non-group jids always pass; a group passes only if the connection holds its entry, with info
    * whose canSend is set.
    */
   private static boolean isSendable(String jid) {
      if(ChatEntry.isGroupJid(jid)) {
         ChatEntry entry;
         return (entry = ChatSessionManager.getInstance().getConnection().getEntry(jid)) != null && entry.info != null && entry.info.canSend;
      } else {
         return true;
      }
   }

   /**
    * Returns the jid of the selected row in the selected tab. It returns null when either index is
    * out of range, or when getJid throws IllegalArgumentException, which is logged.
    */
   private String getSelectedPath() {
      try {
         int tab;
         if((tab = this.tabs.getSelectedIndex()) < 0 || tab >= this.lists.length) {
            return null;
         }

         FileListView list = this.lists[tab];
         int row;
         if((row = this.listViews[tab].getSelectedIndex()) < 0 || row >= list.getRowCount()) {
            return null;
         }

         return list.getJid(row);
      } catch (IllegalArgumentException e) {
         AppUtils.logEntry(-2933248788050588774L, new Object[]{String.valueOf(e)});
         return null;
      }
   }

   /**
    * On one-key-back devices, flag bit 256 adds the search item and bit 512 removes it; with both
    * bits set, it is added and then removed.
    */
   public final void onSelect(TextInputField2 field, int flags) {
      super.onSelect(field, flags);
      if(Widget.hasOneKeyBack) {
         if(((flags & 256) != 0)) {
            this.addItem(this.searchCommand);
         }

         if(((flags & 512) != 0)) {
            this.removeItem(this.searchCommand);
         }
      }

   }

   /**
    * Used by UnblockTask: each reset clears the tab's model and reloads its view, the third tab
    * (index 2) here and the first (index 0) below.
    */
   public final void resetThirdItem() {
      this.lists[2].reset();
      this.listViews[2].reload();
   }

   public final void resetFirstItem() {
      this.lists[0].reset();
      this.listViews[0].reload();
   }

   protected final KeyboardAwareCanvas createKeyboardHandler() {
      return new KeyboardLayoutCanvas(this);
   }

   static TextInputField2 getTextField(ShareScreen screen) {
      return screen.searchField;
   }

   static Message getItem(ShareScreen screen) {
      return screen.message;
   }

   static TransferTask getProvider(ShareScreen screen) {
      return screen.transfer;
   }
}
