/*
 * Builds a broadcast list from the contacts collected in the inherited string list, showing a hint
 * with the user's own number while the list is empty. Going back asks for confirmation only when
 * entries exist. Confirming creates a temporary group with no name, sets its status, sends its id
 * with type 43, deactivates the chats tab and opens a ChatScreen for the new id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BroadcastListScreen extends StringListScreen {
	private final LinkTextItem bcastList;
	
   
    public BroadcastListScreen(Screen oldScreen, Vector items) {
		super(oldScreen, new MenuCommand(LangResources.getString(89), MenuCommand.PRIORITY_9, 1), LangResources.getString(301), items);
		String ownJid = ChatEntry.getDisplayNumber(ChatSessionManager.getInstance().ownJid);
		String text = LangResources.getStringWithArg(205, ownJid);
		bcastList = new LinkTextItem(text, font, 0x464747);
		if (DeviceInfo2.isRtlLanguage())
			bcastList.setAnchor(Graphics.TOP | Graphics.RIGHT);
		bcastList.setMargins(0, 9, 0, 16);
		layout.add(bcastList);
	}

	protected final void goBack() {
		if (getItemCount() == 0)
			super.goBack();
		else {
			// The confirm task calls the superclass goBack directly, because calling this goBack
			// again would show the dialog again.
			Dialogs.showConfirm(LangResources.getString(548), new SafeTask("cancel new bcast list") {
				public final void execute() {
					BroadcastListScreen.super.goBack();
				}
			}, this, true);
		}
	}

	protected final void onConfirm() {
		// create list and open it
		ChatSessionManager manager = ChatSessionManager.getInstance();
		// A null name here marks the group as a broadcast list; GroupEditScreen passes a real
		// name.
		String bcastId = manager.getStore().createTempGroup(null, items);
		manager.getConnection().setStatus(bcastId, null, items);
		manager.sendBytes(AppUtils.encodeUtf8(bcastId, false), (byte) 43);
		MainScreen mainScreen = manager.getMainScreen();
		if (mainScreen != null)
			mainScreen.deactivateTab(mainScreen.chatsTab, false);
		ChatScreen chatScreen = new ChatScreen(bcastId);
		ChatSessionManager.getInstance().setScreen(chatScreen);
	}
	
	/**
	 * Show the hint label only while the list is empty
	 */
	protected final void updateCount() {
		super.updateCount();
		
		// count the entries without the placeholder
		int listCount = items.size() - (hasPlaceholder ? 1 : 0);
		// bcastList is final and assigned only after super() returns, so it can still be null if
		// updateCount runs during the superclass constructor.
		if (bcastList != null) {
			if (listCount == 0) {
				// The index check stops the label being added twice; with items holding only the
				// placeholder, listCount is 1 - 1 = 0 and the label is shown.
				if (layout.indexOfChild(bcastList) == -1)
					layout.add(bcastList);
			} else {
				layout.remove(bcastList);
			}
		}
	}

	protected final int getTitleId() {
		return 0x50;
	}

	protected final int getMaxItems() {
		return LicenseStore.getSessionCount();
	}

	protected final String getTitle() {
		return LangResources.getString(196);
	}
}
