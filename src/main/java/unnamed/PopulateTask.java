/*
 * Background loader for GroupBrowserScreen. While the app is not visible and the browser is still
 * current, it waits up to 2 seconds for visibility, then rescans the groups. When rows were added
 * it sets the busy flag and relays out, and it repaints the header on every pass. After the loop
 * it does a final scan if the browser is still current, then removes the spinner and relays out.
 */
package unnamed;

final class PopulateTask extends SafeThread
{
    private final GroupBrowserScreen owner;

    PopulateTask(final GroupBrowserScreen owner, final String name, final int priority) {
        super(name, 1);
        this.owner = owner;
    }

    public final void execute() {
        while (!ChatSessionManager.getInstance().visible.getBoolean() && ChatSessionManager.getInstance().getCurrentScreen() == this.owner) {
            ChatSessionManager.getInstance().visible.waitFor(Boolean.TRUE, 2000L);
            // The count before the scan is compared with the count after it to detect new rows.
            final int before = (GroupBrowserScreen.getGroups(this.owner) != null) ? GroupBrowserScreen.getGroups(this.owner).size() : 0;
            GroupBrowserScreen.loadGroupsFor(this.owner, true);
            int size;
            if ((size = ((GroupBrowserScreen.getGroups(this.owner) != null) ? GroupBrowserScreen.getGroups(this.owner).size() : 0)) > before) {
                GroupBrowserScreen.getBusyFlag(this.owner).exchange(Boolean.TRUE);
                this.owner.requestLayout();
            }
            GroupBrowserScreen.getCommonList(this.owner).repaint();
        }
        if (ChatSessionManager.getInstance().getCurrentScreen() == this.owner) {
            GroupBrowserScreen.loadGroupsFor(this.owner, true);
            GroupBrowserScreen.getBusyFlag(this.owner).exchange(Boolean.TRUE);
        }
        // Detaching the spinner from the header and from its owner ends its animation on the
        // browser.
        GroupBrowserScreen.getCommonList(this.owner).setBody((ImageItem)null);
        GroupBrowserScreen.getIndicator(this.owner).setOwner((Screen)null);
        this.owner.requestLayout();
    }
}
