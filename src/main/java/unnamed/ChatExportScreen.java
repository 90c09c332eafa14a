/*
 * Shows the user's chats as a checkbox list and exports the ticked ones. The constructor builds
 * the list from the connection's sorted entries and warns if the memory card is missing or nearly
 * full. handleCommand keeps selectedCount in step with the model's selection, and updateCommands
 * rebuilds the menu from that count. On confirmation, ExportCommandListener reads the selected
 * jids and calls startExport, which hands them to an ExportWorker thread. The listener and the
 * worker reach this screen's private state only through the static accessors near the end.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public final class ChatExportScreen extends Screen {
    private Screen parent;
    /**
     * Number of ticked rows, kept beside the model's selection rather than read from it;
     * updateCommands uses it to pick which menu items appear.
     */
    private int selectedCount = 0;
    /**
     * ExportWorker sets this to true before its loop and back to false in its finally block; while
     * it is false the loop skips the remaining chats.
     */
    private boolean exporting = false;
    private LabelButton exportCommand;
    /**
     * The model returns this as the command for every row, and handleCommand treats it as "toggle
     * the focused row".
     */
    private static MenuCommand startItem = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_12, 0);
    private static MenuCommand exportItem = new MenuCommand(LangResources.getString(726, 0), MenuCommand.PRIORITY_10, 1);
    private static MenuCommand selectAllItem = new MenuCommand(LangResources.getString(727), MenuCommand.PRIORITY_10, 3);
    private static MenuCommand clearAllItem = new MenuCommand(LangResources.getString(728), MenuCommand.PRIORITY_10, 2);
    private static MenuCommand backItem = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
    /**
     * These static fields are reassigned by every new instance. updateCommands removes
     * progressForm and adds it again so that it stays the last component.
     */
    private static Container progressForm;
    private static ScrollPanel listForm;
    private ContactListView chatList;
    private ChatListModel2 chatModel;
    private Spinner progressDialog;

    public ChatExportScreen(Screen parent) {
        this.parent = parent;
        progressForm = new Container(8L, true);
        this.addComponent(progressForm);
        this.addItem(backItem);
        this.addItem(selectAllItem);
        TitleBar titleBar = new TitleBar(LangResources.getString(731));
        progressForm.add(titleBar);
        Vector contacts = ChatSessionManager.getInstance().getConnection().sortedEntries();
        this.chatModel = new ChatListModel2(this, contacts);
        this.chatList = new ContactListView(this.chatModel);
        listForm = new ScrollPanel();
        listForm.add(this.chatList);
        this.exportCommand = new LabelButton(LangResources.getString(726, 0), exportItem);
        progressForm.add(listForm);
        // The memory card root comes from the JSR-75 system property. When the property is absent,
        // an info dialog is shown and the free-space check is skipped.
        String path = System.getProperty("fileconn.dir.memorycard");
        if (path == null) {
            Dialogs.showInfo(LangResources.getString(732), this.parent);
            return;
        }
        try {
            FileConnection dir = (FileConnection)AppUtils.openConnection(path);
            // Below this fixed threshold of free bytes, only a warning is shown and the screen
            // stays usable; an IOException while opening the directory is just logged.
            if (dir.availableSize() < 0x7D0000L) {
                Dialogs.showInfo(LangResources.getString(733), this.parent);
            }
        }
        catch (IOException e) {
            AppUtils.logEntry(5209148105400883611L, new Object[0]);
        }
    }

    public final boolean handleCommand(MenuCommand cmd, Widget event) {
        // The superclass always runs first. Its result is returned only for commands this screen
        // does not handle; every handled command returns true.
        boolean result = super.handleCommand(cmd, event);
        if (cmd == backItem) {
            ChatSessionManager.getInstance().setScreenInternal(this.parent, true);
        } else if (cmd == startItem) {
            String chat = this.getSelectedChat();
            // The old state is read before toggling so the count moves the right way; for example,
            // with a count of 2 and this row already ticked, the count becomes 1.
            boolean isSelected = this.chatModel.isSelected(chat);
            this.chatModel.toggleSelected(chat);
            if (isSelected) {
                --this.selectedCount;
            } else {
                ++this.selectedCount;
            }
            // The index is captured before relayout. On devices without gestures, focus then moves
            // to the next row, so repeated presses tick consecutive chats.
            int index = this.chatList.getSelectedIndex();
            this.updateCommands();
            this.requestLayout();
            if (!Widget.hasGestures) {
                this.chatList.setSelectedIndex(index + 1);
                this.setFocus2(this.chatList);
            }
        } else if (cmd == exportItem) {
            // Nothing is exported here; the confirm dialog invokes the listener, which opens a
            // spinner and calls startExport.
            ExportCommandListener listener = new ExportCommandListener(this, "Chats exporter");
            String confirmMsg = LangResources.getString(730);
            Dialogs.showConfirm(confirmMsg, listener, this, false);
        } else if (cmd == selectAllItem) {
            this.chatModel.selectAll(true);
            // The count is set to the total number of rows rather than counted from the selection.
            this.selectedCount = this.chatModel.getRowCount();
            this.updateCommands();
            this.requestLayout();
        } else {
            if (cmd != clearAllItem) return result;
            this.chatModel.selectAll(false);
            this.selectedCount = 0;
            this.updateCommands();
            this.requestLayout();
        }
        return true;
    }

    public final void updateCommands() {
        // Every item and component is removed and then re-added, so what is shown depends only on
        // the count. For example, 0 of 5 ticked shows only "select all"; 5 of 5 shows "clear all"
        // and export; 2 of 5 shows all three.
        this.removeItem(selectAllItem);
        this.removeItem(clearAllItem);
        this.removeItem(exportItem);
        this.removeComponent(progressForm);
        this.removeComponent(this.exportCommand);
        String exportLabel = LangResources.getString(726, this.selectedCount);
        this.exportCommand.setLabel(exportLabel);
        exportItem.setLabel(exportLabel);
        if (this.selectedCount > 0) {
            this.addItem(clearAllItem);
            // On Asha the export action is an on-screen button, and elsewhere it is a menu item;
            // both carry the same count label.
            if (PlatformDetector.detectAshaPlatform()) {
                this.addComponent(this.exportCommand);
            } else {
                this.addItem(exportItem);
            }
        }
        if (this.selectedCount < this.chatModel.getRowCount()) {
            this.addItem(selectAllItem);
        }
        this.addComponent(progressForm);
    }

    /**
     * Returns the jid of the focused row, or "" when that row's entry is null.
     */
    private String getSelectedChat() {
        int index = this.chatList.getSelectedIndex();
        String jid = this.chatModel.getChatName(index);
        return jid;
    }

    /**
     * The export runs on its own thread so the UI stays responsive while histories are written.
     */
    public final void startExport(Vector chats) {
        ExportWorker exportWorker = new ExportWorker(this, "exporting chats", chats);
        exportWorker.start();
    }

    protected final boolean usesFullScreen() {
        return true;
    }

    static Spinner setDialog(ChatExportScreen screen, Spinner dialog) {
        screen.progressDialog = dialog;
        return dialog;
    }

    static ChatListModel2 getModel(ChatExportScreen screen) {
        return screen.chatModel;
    }

    static boolean setExporting(ChatExportScreen screen, boolean exporting) {
        screen.exporting = exporting;
        return exporting;
    }

    static boolean isExporting(ChatExportScreen screen) {
        return screen.exporting;
    }

    /**
     * Always sets the count to zero and returns zero, whatever count is passed.
     */
    static int resetSelectedCount(ChatExportScreen screen, int count) {
        screen.selectedCount = 0;
        return 0;
    }

    static MenuCommand getStartItem() {
        return startItem;
    }
}
