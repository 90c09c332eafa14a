package unnamed;

/**
 * Calls setEntry with false for the owner's item at index; the index must lie within the getItems
 * array.
 */
final class IndexedCommandTask implements Runnable {
  // Index into the owner's item array.
  private final int index;
  private final SupportModule owner;

  IndexedCommandTask(SupportModule arg, int index) {
    this.owner = arg;
    this.index = index;
  }

  public final void run() {
    // Unpin the item at the stored index.
    ChatSessionManager.getInstance().getRecentChats().setEntry(SupportModule.getItems(this.owner)[this.index], false);
  }
}
