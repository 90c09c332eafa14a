/*
 * Shows two or three rows for one kind of settings, each with a label and the current choice on
 * the next line. Selecting a row opens a ChatSelectScreen with that row's options, preselected
 * from the stored value; Apply maps the chosen index back to a stored value, saves it through
 * PrivacyStore only when it changed, then rebuilds the rows and returns here. For the first row
 * the custom choice opens a sound picker instead, and onSelected stores the picked file together
 * with choice value 3.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * Screen with choice rows for one kind of settings
 */
public final class PrivacySettingsScreen extends ItemListScreen implements SoundSelectionListener {
	private final static String[] choiceOptions1 = {
        LangResources.getString(308), LangResources.getString(309), LangResources.getString(373)
    };
    private final static String[] choiceOptions2 = {
        LangResources.getString(308), LangResources.getString(373), LangResources.getString(224)
    };
    private final static String[] choiceOptions3 = {
        LangResources.getString(233), LangResources.getString(241)
    };
    /**
     * Indexed by row, so row 0 uses choiceOptions2, row 1 choiceOptions1 and row 2 choiceOptions3,
     * matching refreshItems.
     */
    private final static String[][] choiceTable = {choiceOptions2, choiceOptions1, choiceOptions3};
    private final static String[] rowLabels = {
        LangResources.getString(197), LangResources.getString(396), LangResources.getString(393)
    };

	/**
	 * Picks which LicenseStore keys are read and written; titleFor knows kinds 0 and 1 and gives
	 * an empty title for any other kind.
	 */
	private int settingKind;
	private MenuCommand backCmd = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 1);
	private MenuCommand selectCmd = new MenuCommand(LangResources.getString(182), MenuCommand.PRIORITY_10, 0);
	private MenuCommand applyCmd = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 0);
	private MenuCommand cancelCmd = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
	private ShareHandler navigator;
	private Screen returnScreen;
	/**
	 * choiceEditor and editingIndex are set when a row is opened and cleared on cancel or after a
	 * completed apply; they stay set while the sound picker is open.
	 */
	private ChatSelectScreen choiceEditor = null;
	private int editingIndex = -1;
	
	/**
	 * Create the rows for the given kind of settings
	 */
	public PrivacySettingsScreen(int type, Screen returnScreen) {
		super(titleFor(type));
		navigator = ChatSessionManager.getInstance().getGroups();
		this.settingKind = type;
		this.returnScreen = returnScreen;
		
		addItem(backCmd);
		// Selecting a row fires selectCmd.
		setSelectionListener(selectCmd);
		refreshItems();
	}

	private static String titleFor(int type) {
		String title = "";
		switch (type) {
		case 0:
			title = LangResources.getString(314);
			break;
		case 1:
			title = LangResources.getString(266);
			break;
		}
		return title;
	}

	private void refreshItems() {
		// first row; the custom choice shows the selected file name
		int soundIdx = getNotifyIndex();
		String choiceLabel = choiceOptions2[soundIdx];
		// For the custom choice the label shows the file name, for example a stored path ending in
		// ring.mp3 gives string 225 with ring.mp3; without a stored path the first option's label
		// is shown instead.
		if (soundIdx == 2) {
			String soundPath = LicenseStore.getChoiceLabel(settingKind);
			String soundName = null;
			if (soundPath != null && soundPath.length() > 0) {
				soundName = AppUtils.getFileName(soundPath);
			}
			if (soundName != null) {
				choiceLabel = LangResources.getStringWithArg(225, soundName);
			} else {
				choiceLabel = choiceOptions2[0];
			}
		}
		addItem(new StringBuffer().append(rowLabels[0]).append('\n').append(choiceLabel).toString(), null);
		
		// second row
		choiceLabel = choiceOptions1[getVisibilityIndex()];
		addItem(new StringBuffer().append(rowLabels[1]).append('\n').append(choiceLabel).toString(), null);
		
		// third row, only for settings kind 0
		if (settingKind == 0) {
			choiceLabel = choiceOptions3[getOnlineIndex()];
			addItem(new StringBuffer().append(rowLabels[2]).append('\n').append(choiceLabel).toString(), null);
		}
	}
	
	private void reload() {
		// Rows are removed first, because refreshItems only adds and would otherwise duplicate
		// them.
		deleteAll();
		refreshItems();
	}
		
	/**
	 * command handler
	 */
	public final boolean handleCommand(MenuCommand cmd, Widget target) {
		boolean result = super.handleCommand(cmd, target);
		if (cmd == backCmd) {
			// back to previous screen
			ChatSessionManager.getInstance().setScreen(returnScreen);
		} else if (cmd == selectCmd) {
			// open the selected item
			int selectedIndex = getSelectedIndex();
			if (selectedIndex < 0) {
				return true;
			}
			// The editor opens with the row's current index selected, taken from getRowValue.
			StringListModel list = new StringListModel(choiceTable[selectedIndex], getRowValue(selectedIndex), applyCmd);
			choiceEditor = new ChatSelectScreen(rowLabels[selectedIndex], list);
			editingIndex = selectedIndex;
			choiceEditor.addItem(cancelCmd);
			choiceEditor.setListener(this);
			ChatSessionManager.getInstance().setScreen(choiceEditor);
		} else if (cmd == applyCmd) {
			if (choiceEditor == null) {
				return true;
			}			
			ChatSelectScreen editor = choiceEditor;
			// apply the selection to the setting
			int choiceIndex = editor.listView.getSelectedIndex();
			int index = editingIndex;
			if (choiceIndex < 0) {
				return true;
			}
			// false means the sound picker took over, so the editor state is kept for onSelected.
			if (applyChoice(index, choiceIndex)) {
				choiceEditor = null;
				editingIndex = -1;
			}
		} else if (cmd == cancelCmd) {
			choiceEditor = null;
			editingIndex = -1;
			// Leaves the editor without saving anything.
			ChatSessionManager.getInstance().setScreen(this);
		} else {
			return result;
		}
		return true;
	}
	
	/**
	 * store the selected file for the first row
	 */
	public final void onSelected(byte type, String resourceId, String clipboard, String path, long size) {
		AppUtils.logEntry(6679685359830429876L, new Object[]{new StringBuffer().append(path).toString()});
		ChatSessionManager.getInstance().setScreen(this);
		
		// store the file url and mark the custom choice
		String fileUrl = AppUtils.toEscapedUrl(path);
		LicenseStore.getChoiceLabel(settingKind);
		int nameKey = LicenseStore.choiceLabelKey(settingKind);
		int choiceKey = LicenseStore.choiceKey(settingKind);
		try {
			SettingEntry[] entries = new SettingEntry[2];
			entries[0] = new SettingEntry(nameKey, fileUrl);
			// Stored value 3 falls into the default case of getNotifyIndex and shows as the custom
			// choice, index 2.
			entries[1] = new SettingEntry(choiceKey, new Integer(3));
			// The file URL and the choice are saved in one call; a RecordStoreException is only
			// logged and the rows are still reloaded.
			PrivacyStore.saveSettings(entries);
		} catch (RecordStoreException e) {
			AppUtils.logEntry(5110903094285454717L, new Object[]{e});
		}
		reload();
		repaint();
	}
	
	private int getRowValue(int row) {
		switch (row) {
		case 0:
			return getNotifyIndex();
		case 1:
			return getVisibilityIndex();
		case 2:
			return getOnlineIndex();
		}
		return 0;
	}
	
	/**
	 * Maps stored value 1 to index 0, 0 to index 1 and any other value to index 2, the inverse of
	 * applyNotifyIndex.
	 */
	private int getNotifyIndex() {
		int notifyIndex = 0;
		switch (LicenseStore.getChoiceValue(settingKind)) {
		case 0:
			notifyIndex = 1;
			break;
		case 1:
			notifyIndex = 0;
			break;
		default:
			notifyIndex = 2;
			break;
		}
		return notifyIndex;
	}

	/**
	 * Maps stored value 1 to index 0, 2 to index 1 and anything else to index 2;
	 * applyVisibilityIndex writes 0 for index 2.
	 */
	private int getVisibilityIndex() {
		int visibilityIndex = 0;
		switch (LicenseStore.getChoiceHint(settingKind)) {
		case 1:
			visibilityIndex = 0;
			break;
		case 2:
			visibilityIndex = 1;
			break;
		default:
			visibilityIndex = 2;
			break;
		}
		return visibilityIndex;
	}

	private static int getOnlineIndex() {
		int onlineIndex = 0;
		if (LicenseStore.isFlag23()) {
			onlineIndex = 1;
		} else {
			onlineIndex = 0;
		}
		return onlineIndex;
	}

	/**
	 * apply the first row
	 */
	private boolean applyNotifyIndex(int choiceIndex) {
		// save the new setting
		int setting = 0;
		switch (choiceIndex) {
		case 0:
			setting = 1;
			break;
		case 1:
			setting = 0;
			break;
		default:
			// navigate to select screen
			navigator.selectSound(this);
			return false;
		}
		// The value is written only when it differs from the stored one; a failed write is only
		// logged.
		if (setting != LicenseStore.getChoiceValue(settingKind)) {
			int key = LicenseStore.choiceKey(settingKind);
			try {
				PrivacyStore.set(key, setting);
			} catch (Exception e) {
				AppUtils.logEntry(872341729425358447L, new Object[]{new StringBuffer().append(e.toString()).toString()});
			}
		}
		return true;
	}

	/**
	 * apply the second row
	 */
	private void applyVisibilityIndex(int choiceIndex) {
		// save the new setting
		int setting = 0;
		// Choice 0 stores 1, choice 1 stores 2, and any other choice stores 0.
		switch (choiceIndex) {
		case 0:
			setting = 1;
			break;
		case 1:
			setting = 2;
			break;
		default:
			setting = 0;
			break;
		}
		if (setting != LicenseStore.getChoiceHint(settingKind)) {
			int key = LicenseStore.choiceHintKey(settingKind);
			try {
				PrivacyStore.set(key, setting);
			} catch (Exception e) {
				AppUtils.logEntry(8563362563016785859L, new Object[]{new StringBuffer().append(e.toString()).toString()});
			}
		}
	}

	/**
	 * apply the third row
	 */
	private static void applyOnlineIndex(int choiceIndex) {
		boolean online = false;
		// Choice 1 sets flag 23; any other choice clears it.
		if (choiceIndex == 1) {
			online = true;
		}
		if (online != LicenseStore.isFlag23()) {
			try {
				PrivacyStore.setBoolean(23, online);
			} catch (Exception e) {
				AppUtils.logEntry(3780877513365189765L, new Object[]{new StringBuffer().append(e.toString()).toString()});
			}
		}
	}

	/**
	 * apply selection to the setting
	 */
	private boolean applyChoice(int index, int choiceIndex) {
		switch (index) {
		case 0:
			if (!applyNotifyIndex(choiceIndex)) {
				return false;
			}
			break;
		case 1:
			applyVisibilityIndex(choiceIndex);
			break;
		case 2:
			applyOnlineIndex(choiceIndex);
			break;
			
		}
		// After any completed apply the rows are rebuilt and this screen replaces the editor.
		reload();
		repaint();
		ChatSessionManager.getInstance().setScreen(this);
		return true;
	}
}
