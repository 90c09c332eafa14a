/*
 * Runnable passed to Dialogs.showConfirm by ListItemListener: when run it sets the item's
 * recent-chats entry to false, then resets the adapter and reloads and re-lays out the selection
 * screen.
 */
package unnamed;

final class DeferredRemoval implements Runnable {
    private final String item;
    private final ListItemListener listener;

    DeferredRemoval(ListItemListener listener2, String str) {
        this.listener = listener2;
        this.item = str;
    }

    public final void run() {
        ChatSessionManager.getInstance().getRecentChats().setEntry(this.item, false);
        ListItemListener.getAdapter(this.listener).reset();
        ListItemListener.getScreen(this.listener).listView.reload();
        ListItemListener.getScreen(this.listener).requestLayout();
    }
}
