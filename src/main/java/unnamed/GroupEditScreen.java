/*
 * Lets the user pick participants for a group whose name and photo were entered on NewGroupScreen.
 * Going back writes the picked entries, minus any placeholder, into the vector the caller passed
 * in, so that screen sees the current selection. Confirming creates and announces the group, then
 * returns to the screen that opened NewGroupScreen.
 */
package unnamed;

import java.util.Vector;

/**
 * Select the participants of a new group
 *
 */
public final class GroupEditScreen extends StringListScreen {
	private final String groupName;
	private Contact2 photo = null;
	private final Screen parent;
	private final Vector members;
	
   
	public GroupEditScreen(Screen parentScreen, Screen oldScreen, String groupName, Vector items, Contact2 photo) {
		super(parentScreen, new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 1), groupName, items);
		this.groupName = groupName;
		this.photo = photo;
		this.parent = oldScreen;
		this.members = items;
	}
	
	protected final int getTitleId() {
		return 0xFD;
	}
	
	protected final void goBack() {
		if (members != null) {
			// update results
			int i = (hasPlaceholder ? 1 : 0);
			int size = items.size();
			members.removeAllElements();
			for ( ; i < size; ++i)
				members.addElement(items.elementAt(i));
		}
		super.goBack();
	}

	protected final void onConfirm() {
		// create group and save it, then go back
		ChatSessionManager manager = ChatSessionManager.getInstance();
		String group = manager.getStore().createTempGroup(groupName, items, photo);
		// Unlike a broadcast list, the status gets the group name and a null member vector.
		manager.getConnection().setStatus(group, groupName, (Vector)null);
		manager.sendBytes(AppUtils.encodeUtf8(group, false), (byte) 43);
		MainScreen mainScreen = manager.getMainScreen();
		if (mainScreen != null)
			mainScreen.deactivateTab(mainScreen.chatsTab, false);
		// parent holds the oldScreen argument, not the screen passed to the superclass, so this
		// leaves both group screens.
		ChatSessionManager.getInstance().setScreen(parent);
	}
	
	protected final int getMaxItems() {
		// The limit is one less than the count returned by LicenseStore.getRetryCount().
		return LicenseStore.getRetryCount() - 1;
	}
   
	protected final String getTitle() {
		return LangResources.getString(252);
	}
}
