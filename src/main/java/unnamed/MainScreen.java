/*
 * Builds and runs the main screen: a tab strip over three tabs, a search field and one
 * ContactListPanel whose models are swapped to show the selected tab. The constructor fixes each
 * tab's position from gesture support and text direction, then places the strip, an optional
 * status panel and the scroll panel. Chat and contact callbacks all funnel into
 * deactivateTabAndRefresh, which empties the list if the tab is current, refreshes the tab and
 * reloads its menu items. Visibility changes start and stop a refresh timer, and a progress dialog
 * blocks soft keys and refocusing while it is shown; its dismissal is reported on the next paint.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

/**
 * Main screen with three tabs, a search field and a list view shared by the
 * tabs.
 */
public final class MainScreen extends Screen implements ChatEventListener,
		SelectionListener, UpdateListener2, TabSelectionListener, TabStateListener,
		StatusListener4
{
	final TextInputField2 inputField;

	private ListItemBase currentTab;

	private int currentTabIndex;

	private int firstTabIndex;

	public final int secondTabIndex;

	public final int thirdTabIndex;

	private final ScrollPanel tabListener;

	private ListItemBase[] tabs;

	public final ChatsScreen chatsTab;

	public final FavoritesScreen secondTab;

	private ContactScreen thirdTab;

	public ImageItem overlay;

	private ImageItem secondaryOverlay;

	private MenuCommand firstMenuItem;

	private Vector pendingMenuItems;

	final TabStrip tabStrip;

	final ContactListPanel contentView;

	final MenuCommand refreshMenuItem;

	private final MenuCommand cleanupMenuItem;

	MenuCommand exitMenuItem;

	private final MenuCommand helpMenuItem;

	private RefreshTimer refreshTimer;

	public UpgradePanel statusIndicator;

	private final Container tabContainer;

	private static final ImageSprite tabBarImage = new ImageSprite(
			"/565-tabbar-under.png", true);

	private Spinner progressDialog;

	private boolean progressShown;

	private static boolean pendingRefresh;

	private boolean skipNextShow;

	public MainScreen(boolean showProgress, boolean showUpgradePanel)
	{
		// Both arguments go unused: this constructor always starts without the progress dialog and
		// with tab argument 1, which selects the Chats tab.
		this(false, 1);
	}

	public MainScreen(boolean showProgress, int tabIndex)
	{
		inputField = new TextInputField2(this, null, 32, 524288, -1, 1, 1);
		currentTabIndex = -1;
		tabs = new ListItemBase[3];
		overlay = null;
		secondaryOverlay = null;
		firstMenuItem = new MenuCommand(LangResources.getString(366),
				MenuCommand.PRIORITY_12, 1);
		refreshMenuItem = new MenuCommand(LangResources.getString(166),
				MenuCommand.PRIORITY_14, 0);
		cleanupMenuItem = new MenuCommand(LangResources.getString(139),
				MenuCommand.PRIORITY_10, 0);
		helpMenuItem = new MenuCommand(LangResources.getString(121),
				MenuCommand.PRIORITY_10, 0);
		exitMenuItem = new MenuCommand(LangResources.getString(112),
				MenuCommand.PRIORITY_15, 0);
		skipNextShow = false;
		// With gestures, the Chats, second and third tabs take positions 0, 1 and 2, reversed for
		// right-to-left languages. Without gestures the Chats tab sits in the middle at 1, with
		// the second tab on the leading side (0 left-to-right, 2 right-to-left). Each branch
		// assigns every index exactly once, as the final fields require.
		if (Widget.hasGestures)
		{
			if (DeviceInfo2.isRtlLanguage())
			{
				thirdTabIndex = 0;
				secondTabIndex = 1;
				firstTabIndex = 2;
			}
			else
			{
				firstTabIndex = 0;
				secondTabIndex = 1;
				thirdTabIndex = 2;
			}
		}
		else if (DeviceInfo2.isRtlLanguage())
		{
			thirdTabIndex = 0;
			firstTabIndex = 1;
			secondTabIndex = 2;
		}
		else
		{
			secondTabIndex = 0;
			firstTabIndex = 1;
			thirdTabIndex = 2;
		}
		tabs[firstTabIndex] = chatsTab = new ChatsScreen(this, firstTabIndex);
		tabs[secondTabIndex] = secondTab = new FavoritesScreen(this,
				secondTabIndex);
		tabs[thirdTabIndex] = thirdTab = new ContactScreen(this, thirdTabIndex);
		// tabIndex is a logical choice, not a position: 0 picks the second tab, 2 the third,
		// anything else the Chats tab, and out-of-range values fall back to 1. For example, 0 on a
		// device without gestures in a left-to-right language gives currentTabIndex 0, which is
		// the second tab's position there.
		if (tabIndex < 0 || tabIndex >= tabs.length)
		{
			tabIndex = 1;
		}
		// True when the caller asked for logical tab 0; in that case no progress dialog is
		// created, even if showProgress is true.
		boolean showChatsProgress = tabIndex == 0;
		currentTabIndex = (tabIndex == 2) ? thirdTabIndex
				: ((tabIndex == 0) ? secondTabIndex : firstTabIndex);
		currentTab = tabs[currentTabIndex];
		inputField.setBackgrounds((ImageSprite) null, (ImageSprite) null);
		inputField.setBorderColor(-3618616);
		inputField.setHint(LangResources.getString(356), 10264998);
		inputField.setMargins(0, 0, 0, 4);
		tabListener = new MainScreenTabListener(this);
		ListModel listModel;
		ListModel groupModel;
		// Only the Chats tab supplies a group model alongside its list model; the other tabs hand
		// the panel a single model.
		if (currentTabIndex == firstTabIndex)
		{
			listModel = chatsTab.getListModel();
			groupModel = chatsTab.getGroupModel();
		}
		else
		{
			listModel = currentTab.getContent();
			groupModel = null;
		}
		contentView = new ContactListPanel(this, listModel, groupModel,
				(ContactListSource) null, this);
		boolean showContentKeyEvents = true;
		if (Widget.hasOneKeyBack)
		{
			showContentKeyEvents = false;
		}
		contentView.attachInput(inputField, showContentKeyEvents);
		inputField.addListener(this);
		if (PlatformDetector.ashaPlatform)
		{
			inputField.setMargins(5, 9, 2, 8);
		}
		else
		{
			inputField.setMargins(11, 9, 6, 8);
		}
		addItem(firstMenuItem);
		addItem(exitMenuItem);
		// The tab strip goes inside tabContainer unless the platform flag and one-key back are
		// both set. In that case the strip, followed by the status panel and its separator, is
		// added directly to the screen above the container.
		boolean useTabStrip = !PlatformDetector.isAshaPlatform() || !Widget.hasOneKeyBack;
		tabStrip = new TabStripView(0L, this, tabs.length, useTabStrip);
		tabStrip.setSelectedIndex(currentTabIndex);
		tabStrip.setTabListener((TabSelectionListener) this);
		if (Widget.hasGestures)
		{
			tabStrip.setFocus(true);
		}
		loadPendingMenu();
		if (showProgress && !showChatsProgress)
		{
			progressShown = true;
			progressDialog = new Spinner(this,
					LangResources.getString(281),
					true);
		}
		else
		{
			progressShown = false;
		}
		tabContainer = new Container(9L, true);
		tabContainer.setBackgroundColor(16777215);
		// At most one status panel is built. The flag takes precedence; otherwise an error count
		// of 5 or more builds the variant whose FAQ command is the exit item. statusIndicator and
		// errorSeparator are set only on these two paths, and the later adds test the same two
		// conditions.
		boolean showStatusPanel = LicenseStore.isFlag30();
		int errorCount = LicenseStore.getErrorCount();
		boolean showUpgradePanel = errorCount >= 5;
		Separator errorSeparator = null;
		if (showStatusPanel)
		{
			errorSeparator = new Separator(1, 13882323);
			statusIndicator = new UpgradePanel(this, null, cleanupMenuItem,
					false, false);
			statusIndicator.buildResultView();
		}
		else if (showUpgradePanel)
		{
			errorSeparator = new Separator(1, 13882323);
			statusIndicator = new UpgradePanel(this, null, cleanupMenuItem,
					true, false);
			statusIndicator.setFaqCmd(exitMenuItem);
			statusIndicator.buildResultView();
			// Inside this branch errorCount is already at least 5, so this block runs only for
			// counts of 5 or 6. It writes 0 under key 95 and logs the count; a store failure is
			// only logged.
			if (errorCount <= 6 && errorCount > 0)
			{
				try
				{
					PrivacyStore.set(95, 0);
					AppUtils.logEntry(6610073319364025516L, new Object[]
					{ new StringBuffer().append(errorCount).toString(),
							new StringBuffer().append(0).toString() });
				}
				catch (RecordStoreException ex)
				{
					AppUtils.logEntry(-1725907729240386926L,
							new Object[]
							{ new StringBuffer().append(0).toString(),
									new StringBuffer().append(ex).toString() });
				}
			}
		}
		if (useTabStrip)
		{
			tabContainer.add(tabStrip);
			if (showStatusPanel || showUpgradePanel)
			{
				tabContainer.add(statusIndicator);
				tabContainer.add(errorSeparator);
			}
		}
		// The search field is registered three ways: as a child of the scroll panel for layout, as
		// its overlay, and as a listener of the screen.
		tabListener.add((Widget) inputField);
		tabListener.addOverlay((CommandTarget) inputField);
		addListener((CommandTarget) inputField);
		tabListener.add(contentView);
		tabContainer.add(tabListener);
		if (!useTabStrip)
		{
			addComponent(tabStrip);
			if (showStatusPanel || showUpgradePanel)
			{
				addComponent(statusIndicator);
				addComponent(errorSeparator);
			}
		}
		addComponent(tabContainer);
		// The dialog is registered as a listener before it starts and is removed again in
		// dismissProgressDialog.
		if (progressDialog != null)
		{
			addListener(progressDialog);
		}
		setFocus2(contentView);
		if (progressShown)
		{
			progressDialog.start();
		}
	}

	protected final boolean usesFullScreen()
	{
		return true;
	}

	protected final KeyboardAwareCanvas createKeyboardHandler()
	{
		return new KeyboardLayoutCanvas(this);
	}

	/**
	 * Positions the search field relative to the root pane before painting and
	 * reports the first paint once the progress dialog has been dismissed.
	 */
	public final void paint(Graphics gfx)
	{
		// Recomputed on every paint because layout can move the field: the anchor offsets come
		// from its current right edge and from the root pane's top measured against the field's
		// top.
		int inputY = inputField.getScreenY();
		int inputRight = inputField.getScreenX() + inputField.getWidth();
		inputField.setAnchor(5 - inputRight,
				rootPane.getScreenY() - inputY, 36);
		super.paint(gfx);
		// Because dismissProgressDialog sets this flag, the first paint after the dialog goes
		// reports the first paint once and then clears it.
		if (pendingRefresh)
		{
			pendingRefresh = false;
			ChatSessionManager.getInstance().reportFirstPaintChats();
		}
	}

	/**
	 * Starts the refresh timer unless gestures are available.
	 */
	private void startRefreshTimer()
	{
		// A second call keeps the running timer. On gesture devices no timer is created, so
		// refreshTimer stays null there.
		if (refreshTimer != null)
		{
			return;
		}
		if (!Widget.hasGestures)
		{
			refreshTimer = new RefreshTimer(this);
			refreshTimer.start();
		}
	}

	private void stopRefreshTimer()
	{
		if (refreshTimer != null)
		{
			refreshTimer.stop();
			// Clearing the reference lets startRefreshTimer create a fresh timer on the next show.
			refreshTimer = null;
		}
	}

	public final void onChanged()
	{
		// chatsTab is final, so it can read null only before the constructor reaches its
		// assignment.
		if (chatsTab == null)
		{
			return;
		}
		if (currentTabIndex == firstTabIndex)
		{
			chatsTab.sendMessage(contentView.getSelectedIndex(), contentView
					.getCurrentModel());
		}
	}

	public final boolean handleCommand(MenuCommand command, Widget source)
	{
		// The superclass always sees the command first. Its result is returned only when the
		// command matches none of the five items here and the current tab also declines it.
		boolean handled = super.handleCommand(command, source);
		if (command == firstMenuItem)
		{
			DisplayManager display = ContactListMidlet.getInstance()
					._display;
			try
			{
				// Building the settings form can throw RecordStoreException; in that case an error
				// alert is shown and this screen stays current.
				SettingsForm listScreen = new SettingsForm(this, display);
				ChatSessionManager app = ChatSessionManager.getInstance();
				SettingsForm ls = listScreen;
				app.setScreenInternal(ls, true);
			}
			catch (RecordStoreException ex)
			{
				Dialogs.showAlert(LangResources.getString(199), 0,
						AlertType.ERROR, this);
			}
		}
		else if (command == exitMenuItem)
		{
			ContactListMidlet.getInstance().hide();
		}
		else if (command == refreshMenuItem)
		{
			contentView.setLoading(false);
			setFocus2(contentView);
		}
		else if (command == cleanupMenuItem)
		{
			statusIndicator.startResDownload();
		}
		else if (command == helpMenuItem)
		{
			UpgradePanel.openFaq();
		}
		else
		{
			if (!currentTab
					.handleInput(
							command,
							contentView.getSelectedIndex(),
							contentView
									.getCurrentModel()))
			{
				return handled;
			}
		}
		return true;
	}

	/**
	 * Selects the chat with the given name in the Chats tab, searching from
	 * the given index onwards.
	 */
	public final void selectChat(String name, int index)
	{
		// Set before the early return, so the next showNotify skips its Chats refresh even when
		// nothing is selected here.
		skipNextShow = true;
		if (Widget.hasGestures || currentTab != chatsTab)
		{
			return;
		}
		contentView.setSelectedIndex(index);
		int itemCount = contentView.getCurrentModel().getRowCount();
		// Scans every row once, starting at index and wrapping: index 3 with 5 rows checks 3, 4,
		// 0, 1, 2. The loop does not stop at a match, so the last matching row in that order stays
		// selected. With no rows the body never runs, so the modulo never divides by zero.
		for (int i = 0; i < itemCount; i++)
		{
			int candidate = (index + i) % itemCount;
			if (chatsTab.getChat(candidate, contentView.getCurrentModel()).name
					.equals(name))
			{
				contentView.setSelectedIndex(candidate);
			}
		}
	}

	public final void refreshTabBar()
	{
		markDirty();
		tabStrip.repaint();
	}

	public final void deactivateTab(ListItemBase listItemBase, boolean flag)
	{
		deactivateTabAndRefresh(listItemBase, flag, true);
	}

	/**
	 * Refreshes a tab; if it is the current one, the list view and the tab's
	 * menu items are refreshed as well.
	 */
	public final void deactivateTabAndRefresh(ListItemBase tab, boolean layout,
			boolean saveState)
	{
		boolean wasCurrent = false;
		if (tab == currentTab)
		{
			wasCurrent = true;
			if (saveState)
			{
				contentView.saveScrollState();
			}
			// The list is emptied before tab.refresh(), so it holds no rows built from the old
			// data while the tab rebuilds; the scroll state is saved before that, when requested.
			contentView.clearItems();
		}
		tab.refresh();
		// Menu items are swapped after the refresh because loadPendingMenu reads the tab's item
		// list again. Unloading has to come first, since loadPendingMenu does nothing while items
		// are still loaded.
		if (tab == currentTab)
		{
			unloadPendingMenu();
			loadPendingMenu();
		}
		// With layout true, the tab bar is repainted and a layout requested in every case.
		// Otherwise a layout is requested only when the current tab was refreshed, so refreshing a
		// hidden tab costs no layout.
		if (layout)
		{
			refreshTabBar();
			requestLayout();
		}
		else if (wasCurrent)
		{
			requestLayout();
		}
	}

	public final void resetTabs(boolean flag)
	{
		deactivateAllTabs(false, true);
	}

	public final void deactivateAllTabs(boolean layout, boolean flag)
	{
		// Each tab is refreshed in position order with saveState true; the second argument is not
		// read.
		for (int i = 0; i < tabs.length; i++)
		{
			deactivateTabAndRefresh(tabs[i], layout, true);
		}
	}

	public final void returnToChats()
	{
		dismissProgressDialog();
		// When the connection holds no entries, the screen first moves to the second tab, unless
		// it is already there, and then refreshes the Chats tab.
		if (currentTab != secondTab
				&& ChatSessionManager.getInstance().getConnection().size() == 0)
		{
			tabStrip.setSelectedIndex(secondTabIndex);
			switchToTab(secondTabIndex);
		}
		deactivateTabAndRefresh(chatsTab, true, true);
		setFocus2(contentView);
		tabListener.setPointerTarget(contentView);
	}

	public final void refreshAll()
	{
		deactivateTabAndRefresh(chatsTab, true, true);
	}

	public final void onMessageEvent(MessageKey update, int index)
	{
		// Message events refresh the Chats tab without saving scroll state or repainting the tab
		// bar. Adding a message or clearing a chat does save the scroll state, and opening a chat
		// also repaints the bar.
		deactivateTabAndRefresh(chatsTab, false, false);
	}

	public final void setUnreadCount(MessageKey key, int unreadCount)
	{
		deactivateTabAndRefresh(chatsTab, false, false);
	}

	public final void onChatOpened(String chatName)
	{
		deactivateTabAndRefresh(chatsTab, true, true);
	}

	public final void onMessageAdded(Message msg)
	{
		deactivateTabAndRefresh(chatsTab, false, true);
	}

	public final void onMessageUpdated(Message msg)
	{
		deactivateTabAndRefresh(chatsTab, false, false);
	}

	public final void onChatCleared(String chatName)
	{
		deactivateTabAndRefresh(chatsTab, false, true);
	}

	/**
	 * A contact's name or photo changed: every tab may show it.
	 */
	public final void onContactUpdated(String jid)
	{
		deactivateAllTabs(false, true);
	}

	public final void onSubjectChanged(String subject)
	{
		deactivateTabAndRefresh(chatsTab, false, true);
	}

	public final void onChatEntryAdded(ChatEntry entry)
	{
		// The refresh is skipped exactly when flagW is set and needsSync is not, which is the same
		// state in which getTabContent shows the spinner for the Chats tab.
		if (!ChatSessionManager.getInstance().flagW || ChatSessionManager.getInstance().needsSync)
		{
			deactivateTabAndRefresh(chatsTab, true, true);
		}
	}

	public final void onChatEntryUpdated(ChatEntry entry)
	{
		onChatEntryAdded(entry);
	}

	public final void onGroupLeft(String group)
	{
		deactivateTabAndRefresh(chatsTab, false, true);
	}

	/**
	 * Refreshes the tab bar when the loading overlay has to appear or
	 * disappear.
	 */
	public final void onCode(int type)
	{
		// Repaints the tab bar only when the stored spinner no longer matches needsSync: needsSync
		// is set but a spinner is still stored, or needsSync is clear and no spinner exists yet.
		// getTabContent is where the spinner is created or dropped.
		if (ChatSessionManager.getInstance().needsSync)
		{
			if (overlay == null)
			{
				return;
			}
		}
		else if (overlay != null)
		{
			return;
		}
		refreshTabBar();
	}

	public final void onEventTime(String messageId, int statusInfo, long time)
	{
		// Only status values 0, 1 and 3 trigger a layout, and only while the Chats tab is showing.
		if (statusInfo != 0 && statusInfo != 1 && statusInfo != 3)
		{
			return;
		}
		if (currentTab != chatsTab)
		{
			return;
		}
		requestLayout();
	}

	public final void onTextEvent(String key, String value, int type)
	{
		if (type != 0 && type != 1 && type != 3)
		{
			return;
		}
		if (currentTab != chatsTab)
		{
			return;
		}
		requestLayout();
	}

	private synchronized void loadPendingMenu()
	{
		// Does nothing while items are loaded. The vector is kept so that unloadPendingMenu
		// removes exactly the same objects. Both methods are synchronized, so a load and an unload
		// never run at the same time on one screen.
		if (pendingMenuItems != null)
		{
			return;
		}
		pendingMenuItems = currentTab.getItems();
		for (int i = 0; i < pendingMenuItems.size(); i++)
		{
			addItem
						((MenuCommand)
							pendingMenuItems.elementAt(i));
		}
	}

	private synchronized void unloadPendingMenu()
	{
		if (pendingMenuItems != null)
		{
			for (int i = 0; i < pendingMenuItems.size(); i++)
			{
				removeItem
							((MenuCommand)
								pendingMenuItems.elementAt(i));
			}
		}
		pendingMenuItems = null;
	}

	public final void setTabContent(int tabIndex, boolean immediate,
			Widget content)
	{
		if (tabIndex < 0 || tabIndex >= tabs.length)
		{
			return;
		}
		// The spinner from getTabContent is not passed on to the tab, so the tab keeps its real
		// current item while the spinner is shown.
		if (content != overlay)
		{
			tabs[tabIndex].setCurrentItem(content, immediate);
		}
	}

	public final Widget getTabContent(int index)
	{
		if (index >= 0 && index < tabs.length)
		{
			ListItemBase tab;
			// For the Chats tab, while flagW is set and needsSync is not, a 19 by 19 spinner is
			// created once, animated, and returned in place of the tab's item. In any other state
			// overlay is cleared, which is what onCode checks.
			if ((tab = tabs[index]) == chatsTab)
			{
				// While the chats are loading, the Chats tab shows a spinner.
				if (ChatSessionManager.getInstance().flagW)
				{
					if (!ChatSessionManager.getInstance().needsSync)
					{
						if (overlay == null)
						{
							ImageItem spinner = new ImageItem(
									ImageAssets.smallSpinner, 19, 19);
							spinner.setOwner(this);
							overlay = spinner;
							SpinnerAnimator animator = new SpinnerAnimator(
									spinner);
							animator.start();
						}
						return overlay;
					}
				}
				overlay = null;
			}
			return tab.getCurrentItem();
		}
		return null;
	}

	public final void selectTab(int index)
	{
		switchToTab(index);
	}

	public final void switchToTab(int index)
	{
		// Selecting the current tab again does nothing at all, including the menu reload and the
		// layout.
		if (index == currentTabIndex)
		{
			return;
		}
		tabStrip.setSelectedIndex(index);
		currentTabIndex = index;
		currentTab = tabs[index];
		if (index == firstTabIndex)
		{
			contentView.setModels(chatsTab.getListModel(), chatsTab
					.getGroupModel());
		}
		else
		{
			contentView.setModels(currentTab.getContent(), null);
		}
		setFocus2(contentView);
		unloadPendingMenu();
		loadPendingMenu();
		requestLayout();
		// The timer is started only for the second and third tabs. Switching back to Chats leaves
		// a running timer in place, and refocus then passes it -1.
		if (currentTabIndex == secondTabIndex
				|| currentTabIndex == thirdTabIndex)
		{
			startRefreshTimer();
		}
	}

	public final ListItemBase getCurrentTab()
	{
		return currentTab;
	}

	protected final boolean handleSoftKey(int softKeyId)
	{
		// While the progress dialog is shown, every soft key is consumed. Otherwise soft keys -1
		// and -2 clear presence before the superclass handles them.
		if (progressShown)
		{
			return true;
		}
		else if (softKeyId == -2 || softKeyId == -1)
		{
			ChatSessionManager.getInstance().clearPresence();
		}
		if (super.handleSoftKey(softKeyId))
		{
			return true;
		}
		return false;
	}

	public final void onSelect(TextInputField2 textField, int selectionId)
	{
		super.onSelect(textField, selectionId);
		// Only selections with bit 0x100 set move focus back to the list.
		if ((selectionId & 0x100) != 0)
		{
			setFocus2(contentView);
			requestLayout();
		}
	}

	public final boolean handleCommand(int keyId)
	{
		boolean handled = super.handleCommand(keyId);
		if (handled)
		{
			return handled;
		}
		// Key 2 moves to the previous tab and key 5 to the next one, as the tab strip computes
		// them; any other key the superclass did not handle returns false.
		if (keyId == 2)
		{
			switchToTab(tabStrip.getNextIndex(-1));
		}
		else
		{
			if (keyId != 5)
			{
				return false;
			}
			switchToTab(tabStrip.getNextIndex(1));
		}
		return true;
	}

	/**
	 * Passes the scroll position of the second and third tabs to the refresh
	 * timer, -1 for the Chats tab.
	 */
	protected final void refocus()
	{
		if (progressShown)
		{
			return;
		}
		super.refocus();
		if (refreshTimer != null)
		{
			if (currentTab == secondTab || currentTab == thirdTab)
			{
				refreshTimer.setTargetIndex(contentView.getScrollPosition());
				return;
			}
			refreshTimer.setTargetIndex(-1);
		}
	}

	protected final void hideNotify()
	{
		ChatSessionManager.getInstance().clearPresence();
		if (statusIndicator != null)
		{
			statusIndicator.stopLoading();
		}
		super.hideNotify();
		stopRefreshTimer();
	}

	protected final void showNotify()
	{
		super.showNotify();
		ChatSessionManager.getInstance().clearPresence();
		// skipNextShow, set by selectChat, suppresses exactly one Chats refresh and is then
		// cleared.
		if (skipNextShow)
		{
			skipNextShow = false;
		}
		else
		{
			deactivateTabAndRefresh(chatsTab, true, true);
		}
		currentTab.showNotify();
		startRefreshTimer();
		if (statusIndicator != null)
		{
			statusIndicator.startLoading();
		}
	}

	private void dismissProgressDialog()
	{
		if (progressShown)
		{
			progressShown = false;
			// pendingRefresh is static, so the report comes from whichever MainScreen paints next.
			pendingRefresh = true;
			progressDialog.stop();
			removeListener(progressDialog);
			progressDialog = null;
		}
	}
}
