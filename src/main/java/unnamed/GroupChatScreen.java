/*
 * Group information screen with two tabs: a details panel (editable group name, optional group
 * icon, mute timer line, encryption notice, two status lines) and a member list. Tab order and
 * icon order are mirrored for right-to-left languages. The constructor builds the widgets, sends
 * the group jid to the session, and starts a loading spinner and a background refresh task. Helper
 * tasks then fill in members, admins and flags through the static accessors at the end. onChange
 * takes capability updates for this group and ends the loading spinner, onList and showNotify
 * drive an icon spinner, tab switches rebuild the menu, and handleCommand dispatches every menu
 * command, mostly by switching screens or sending encoded bytes through ChatSessionManager.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GroupChatScreen
    extends Screen
    implements StringsListener, ShareListener,
    MediaResultCallback, ActionListener,
    IndexChangeListener, ChangeListener
{
    public static final Font titleFont =
	TextUtils2.smallPlainFont;

    private static ImageSprite noImageIcon =
	new ImageSprite("/565-group-icon-no-image.png");
    /**
     * Tab icons in left-to-right order; the constructor swaps them for right-to-left languages so
     * each icon stays over its own tab.
     */
    private static ImageSprite[] defaultIcons =
    {
	new ImageSprite("/565-s40-icon-info.png"),
	  ImageAssets.groupTabIcon,
    };

    /**
     * Attached to the message field only while composing, and removed again after a successful
     * send.
     */
    private final MenuCommand sendButton =
	new MenuCommand( LangResources.getString(167),
			 MenuCommand.PRIORITY_10,
			 1 );

    /**
     * inviteButton is in the screen menu while not composing and cancelButton while composing;
     * handleCommand treats both the same way.
     */
    private final MenuCommand inviteButton =
	new MenuCommand( LangResources.getString(166),
			 MenuCommand.PRIORITY_14,
			 1 );

    private final MenuCommand cancelButton =
	new MenuCommand( LangResources.getString(89),
			 MenuCommand.PRIORITY_14,
			 1 );

    /**
     * Added to or removed from the menu by refreshMenu; addMemberCommand below is public and takes
     * the same branch in handleCommand.
     */
    private MenuCommand addMemberItem =
	new MenuCommand( LangResources.getString(192),
			 MenuCommand.PRIORITY_12,
			 0 );

    public final MenuCommand addMemberCommand =
	new MenuCommand( LangResources.getString(192),
			 MenuCommand.PRIORITY_10,
			 0 );

    /**
     * Select command of the add-user list; handleCommand resolves it against addUserDialog and
     * memberListModel.
     */
    private MenuCommand selectUserCommand =
	new MenuCommand( LangResources.getString(192),
			 MenuCommand.PRIORITY_10,
			 0 );

    /**
     * Closes the add-user screen and clears both dialog references.
     */
    private MenuCommand dismissCommand =
	new MenuCommand( LangResources.getString(89),
			 MenuCommand.PRIORITY_14,
			 0 );

    private MenuCommand infoCommand =
	new MenuCommand( "info",
			 MenuCommand.PRIORITY_10,
			 0 );

    /**
     * Handed to GroupOptionsMenu together with adminGroup, so member rows can offer it.
     */
    private MenuCommand openChatCommand =
	new MenuCommand( LangResources.getStringWithArg( 297, "" ),
			 MenuCommand.PRIORITY_10,
			 5 );

    public final MenuCommand removeMemberCommand =
	new MenuCommand( LangResources.getStringWithArg( 269, "" ),
			 MenuCommand.PRIORITY_10,
			 2 );

    public final MenuCommand makeAdminCommand =
	new MenuCommand( LangResources.getString(697),
			 MenuCommand.PRIORITY_10,
			 4 );

    private final MenuCommand settingsButton =
	new MenuCommand( LangResources.getString(176),
			 MenuCommand.PRIORITY_12,
			 3 );

    private final MenuCommand leaveButton =
	new MenuCommand( LangResources.getString( 626 ),
			 MenuCommand.PRIORITY_12,
			 2 );

    private final MenuCommand removeIconButton =
	new MenuCommand( LangResources.getString( 268 ),
			 MenuCommand.PRIORITY_12,
			 0 );

    private final MenuCommand infoButton =
	new MenuCommand( LangResources.getString( 273 ),
			 MenuCommand.PRIORITY_10,
			 0 );

    /**
     * Holds leaveButton and settingsButton, plus removeIconButton while setIcon has a real image.
     */
    private final ComponentGroup iconMenu =
	new ComponentGroup( LangResources.getString( 271 ),
			    MenuCommand.PRIORITY_12,
			    1 );

    private final MenuCommand openAddContactCommand =
	new MenuCommand( LangResources.getString( 519 ),
			 MenuCommand.PRIORITY_12,
			 1 );

    private final MenuCommand addContactCommand =
	new MenuCommand( LangResources.getString( 520 ),
			 MenuCommand.PRIORITY_12,
			 0 );

    private final ComponentGroup adminGroup =
	new ComponentGroup( LangResources.getString( 518 ),
			   MenuCommand.PRIORITY_12,
			   2 );

    private final MuteMenu muteMenu =
	new MuteMenu( MenuCommand.PRIORITY_12,
		      0 );

    private final ChatMenuItem chatMenuItem =
	new ChatMenuItem( MenuCommand.PRIORITY_12, -1 );

    private final MenuCommand muteCommand =
	new MenuCommand( LangResources.getString( 507 ),
			 MenuCommand.PRIORITY_12,
			 0 );

    private final MenuCommand listContactsCommand =
	new MenuCommand( LangResources.getString( 301 ),
			 MenuCommand.PRIORITY_12,
			 1 );

    private final MenuCommand learnMoreCommand =
	new MenuCommand( LangResources.getString( 121 ),
			 MenuCommand.PRIORITY_10,
			 1 );

    private final MenuCommand securityCodeCommand =
	new MenuCommand( LangResources.getString( 765 ),
			 MenuCommand.PRIORITY_12,
			 2 );

    private Container contentGroup;
    private final SectionHeader sectionHeader;
    private final TabbedListPanel tabPanel;
    private final LinkTextItem headerLabel;
    private final Container detailsGroup;
    private TextInputField2 messageField;
    /**
     * Null when the chat entry is not visible; setIcon, startSpinner and stopSpinner then do
     * nothing.
     */
    private ImageItem iconBox;
    private LinkTextItem statusLabel;
    private LinkTextItem footerLabel;
    private GroupOptionsMenu groupMenu;
    private ContactListView contactList;
    private LinkTextItem titleLabel;
    private LinkTextItem subtitleLabel;
    private Container actionGroup;
    private LinkTextItem timerLabel;

    /**
     * Null until the first onChange for this group; getLearnMoreText treats null as the flag being
     * absent.
     */
    private CapRecord pendingRequest;

    private Screen parent;
    /**
     * Replaced by setMemberJids; its size is checked in canAddMembers, remove-member and
     * list-contacts.
     */
    private Vector memberJids;
    /**
     * Still null when groupMenu is built; filled only through setAdminJids.
     */
    private Vector adminJids;
    private ChatEntry chatEntry;
    private String groupJid;

    /**
     * Written through setAdmin and read by canAddMembers.
     */
    private boolean canAddMember;
    /**
     * Written through setCanAddMember; gates the icon menu, the mute items, the encryption notice
     * and the name-field listener.
     */
    private boolean isLocallyAdmin;
    private boolean isAdmin;
    /**
     * True between selecting the name field and a successful send; it decides whether back or
     * cancel asks before leaving.
     */
    private boolean composing;

    /**
     * Set to null by onChange so the spinner is stopped and unregistered only once.
     */
    private Spinner loadingSpinner;
    /**
     * Non-null only while the add-user screen is open; selectUserCommand does nothing while it is
     * null.
     */
    private ChatSelectScreen addUserDialog = null;

    private MessageListView memberListModel = null;

    /**
     * Non-null exactly while the icon spinner animation runs.
     */
    private SafeTimer spinnerTimer = null;

    /**
     * entry must not be null: isSpecialChat, jid and info are read from it below.
     */
    public GroupChatScreen( Screen parent, ChatEntry entry )
    {
	iconMenu.addItem( leaveButton, false );
	iconMenu.addItem( settingsButton, false );
	adminGroup.addItem( openAddContactCommand, false );
	adminGroup.addItem( addContactCommand, false );

	this.composing = false;
	this.parent = parent;
	this.chatEntry = entry;
	// Cached so onChange can ignore updates for other groups.
	this.groupJid = (entry != null) ? entry.jid : null;
	this.memberJids = new Vector();
	// isAdmin is fixed here and decides most title, message and permission choices on this screen.
	this.isAdmin = entry.isSpecialChat();

	addItem(inviteButton);

	contentGroup = new Container( 8, true );

	this.addComponent( contentGroup );

	String title = !isAdmin ? LangResources.getString(265)
                                : LangResources.getString(541);

        this.sectionHeader = new SectionHeader( title );
	contentGroup.add( sectionHeader );

	ImageSprite[] icons = { defaultIcons[1], defaultIcons[0] };
	if ( !DeviceInfo2.isRtlLanguage() )
	    icons = defaultIcons;

	this.tabPanel = new TabbedListPanel( icons );
	tabPanel.setListener((IndexChangeListener) this);

	contentGroup.add( tabPanel );

	// Sets up scrolling for the whole content group, with the tab panel's main list as the
	// scrolling list.
	configureHandler(
	    contentGroup, null, tabPanel,
	    tabPanel.getMainList(), getHeight(), true );

	detailsGroup = new Container( 30, true );
	detailsGroup.setMargins2( 6, 10, 0, 16 );

	headerLabel = new GroupTitleLabel(
	    this, "", titleFont, 0x464747 );
	headerLabel.setEllipsis(false);
	detailsGroup.add(headerLabel);

	String description = !this.isAdmin ? LangResources.getString(272)
                                           : LangResources.getString(542);
        LinkTextItem messageLabel = new LinkTextItem(
	    description, titleFont, 0x464747 );

	messageLabel.setMargins( 5, 0, 2, 1 );
	if ( DeviceInfo2.isRtlLanguage() )
	{
	    messageLabel.setAnchor(24);
	    detailsGroup.setAnchor( 24 );
	}

	detailsGroup.add(messageLabel);

	// Group-name field, pre-filled with the current display name; selecting it enters composing
	// mode through onSelect.
	messageField =
	    new TextInputField2( this, null,
				 LicenseStore.getBackoff(), 0, -1, 1, 1 );

	messageField.setMargins(8, 0, 5, 0);
	messageField.setText( chatEntry.info.displayName, true );

	if ( DeviceInfo2.isRtlLanguage() )
	    messageField.setAnchor( 24 );
	detailsGroup.add(messageField);

	// The icon row exists only for visible entries; otherwise iconBox stays null.
	if ( this.chatEntry.isVisible() )
	{
	    Container iconGroup = new Container( 0, false );
	    detailsGroup.add( iconGroup );

	    LinkTextItem iconText = new LinkTextItem(
		LangResources.getString( 264 ),
		titleFont, 0x464747 );

	    iconText.setMargins( 0, 22, 0, 1 );
	    iconText.setAnchor( 6 );

	    // In left-to-right layouts the caption goes before the icon, and in right-to-left layouts
	    // it is added after it.
	    if ( !DeviceInfo2.isRtlLanguage() )
		iconGroup.add( iconText );

	    iconBox = new ImageItem();
	    // Installs the placeholder image and the icon commands; it must run after iconBox is
	    // assigned, because setIcon returns early on null.
	    setIcon( null );

	    iconBox.setMargins( 1, 5, 1, 0 );
	    iconBox.setAnchor( 2 );
	    iconBox.setPreferredSize( 62, 62,
				      3 );

	    iconGroup.add(iconBox);

	    if ( DeviceInfo2.isRtlLanguage() )
	    {
		iconBox.setAnchor( 24 );
		iconGroup.setAnchor( 24 );
		iconText.setAnchor( 10 );

		iconGroup.add( iconText );
	    }
	}
	else
	{
	    iconBox = null;
	}

	timerLabel = new LinkTextItem( "", titleFont, 0x464747 );

	timerLabel.setMargins( 2, 0, 3, 0 );

	detailsGroup.add( timerLabel );

	// Encryption notice row; onChange fills titleLabel and subtitleLabel, or removes the whole
	// group when this user is neither kind of admin.
	actionGroup = new Container( 5, true );

        titleLabel = new HighlightTextItem(
	    this, "", titleFont, 0x919599, 1 );

	subtitleLabel = new LinkTextItem(
	    "", titleFont, 0x919599 );

	LinkTextItem explanationLabel = new ToggleFocusTextItem(
	    this, LangResources.getString(779),
	    TextUtils2.smallBoldFont, 0x464747,
	    1 );

	explanationLabel.setMaxLines(1);
	explanationLabel.setEllipsis(true);

	Container container = new Container( 4, false );

	if ( DeviceInfo2.isRtlLanguage() )
	{
	    explanationLabel.setAnchor( 8 );
	    subtitleLabel.setAnchor( 4 );

	    container.add( subtitleLabel );
	    container.add( explanationLabel );
	}
	else
	{
	    explanationLabel.setAnchor( 4 );
	    subtitleLabel.setAnchor( 8 );

	    container.add( explanationLabel );
	    container.add( subtitleLabel );
	}

	container.setMargins( 0, 0, 2, 0 );

	actionGroup.add( container );
	actionGroup.add( titleLabel );

	// Activating the notice opens the learn-more dialog.
	actionGroup.setDefaultCommand( learnMoreCommand );
	actionGroup.setMargins( 3, 0, 5, 0 );

	detailsGroup.add( actionGroup );

	statusLabel = new LinkTextItem(
	    "", titleFont, 0x464747 );

	statusLabel.setMaxLines(1);
	statusLabel.setEllipsis(true);
	detailsGroup.add( statusLabel );

	footerLabel =
	    new LinkTextItem(
		"", titleFont, 0x464747 );

	footerLabel.setMaxLines(1);
	footerLabel.setEllipsis(true);
	detailsGroup.add( footerLabel );

	// The menu gets the member vector that exists now, the null admin vector, and the commands it
	// can offer per row.
	this.groupMenu = new GroupOptionsMenu(
	    memberJids, adminJids,
	    chatEntry.info.lastAddress,
	    isAdmin, openChatCommand,
	    adminGroup, this );

	this.contactList = new ContactListView( groupMenu );
        this.contactList.setBackgroundColor( -1 );

	// Details come first in left-to-right layouts and the member list comes first in right-to-left
	// ones, matching the icon order above.
	if ( DeviceInfo2.isRtlLanguage() )
	{
	    tabPanel.addItem( contactList );
	    tabPanel.addItem( detailsGroup );
	}
	else
	{
	    tabPanel.addItem( detailsGroup );
	    tabPanel.addItem( contactList );
	}

	ChatSessionManager session = ChatSessionManager.getInstance();
	// Sends the group jid bytes with a fixed category byte; the screen expects the answer to
	// arrive through onChange and the accessors.
	session.sendBytes( chatEntry.jid.getBytes(), (byte) 107 );

	// The spinner is registered before startLoading so onChange can stop and remove it.
	loadingSpinner = new Spinner( this, LangResources.getString(283), true );
	addListener( loadingSpinner );
	startLoading();

	// Without touch gestures, key focus starts on the tab panel.
	if ( !Widget.hasGestures )
	    setFocus2( tabPanel );
    }

    protected final boolean usesFullScreen()
    {
	return true;
    }

    /**
     * Every tab switch rebuilds the menu, because most items depend on which tab is selected.
     */
    public final void onSelectedIndexChanged( int oldIndex )
    {
	refreshMenu();
    }

    /**
     * Reloads the icon from storage; loadIcon gives null on any failure, so setIcon falls back to
     * the placeholder.
     */
    public final void refresh()
    {
	AppUtils.logEntry( -4760782073549435134L, new Object[0] );

	setIcon( loadIcon() );
	requestLayout();
    }

    /**
     * Status bit 1 from the name field switches the menu from invite to cancel and attaches the
     * send command.
     */
    public final void onSelect( TextInputField2 source, int status )
    {
	super.onSelect( source, status );

	if ( source == messageField &&
	     (status & 1) != 0 )
	{
	    removeItem(inviteButton);
	    addItem(cancelButton);
	    composing = true;
	    messageField.addCommand(sendButton);
	}
    }

    /**
     * Turns the chosen media identifier into an escaped URL and opens a send screen that reports
     * back to this screen.
     */
    public final void onSelected( byte state, String tag, String source,
				       String identifier, long time )
    {
	String filename = AppUtils.toEscapedUrl( identifier );

	MediaSendScreen screen = new MediaSendScreen( this, this, filename );
	ChatSessionManager session = ChatSessionManager.getInstance();
	session.setScreen(screen);
    }

    /**
     * Brings this screen to the front first, then sends a contact record with this group's jid as
     * path and no media path; encoding or send errors are ignored.
     */
    private void leaveGroup()
    {
	ChatSessionManager session = ChatSessionManager.getInstance();

	if ( session.getCurrentScreen() != this )
	    session.setScreen(this);

	requestLayout();

	Contact2 contact = new Contact2();
	contact.path = chatEntry.jid;
	contact.mediaPath = null;

	try
	{
	    byte[] bytes = MessageCodec.contactToBytes(contact);
	    session.sendBytes( bytes, (byte) 47 );
	}
	catch (Exception ignored)
	{
	}
    }

    /**
     * Called with the contact picked on the ContactPicker screen; its path is overwritten with the
     * group jid before it is encoded and sent with the same category as leaveGroup.
     */
    public final void onResult( Contact2 contact )
    {
	contact.path = chatEntry.jid;

	try
	{
	    byte[] data = MessageCodec.contactToBytes(contact);
	    ChatSessionManager session = ChatSessionManager.getInstance();
	    session.sendBytes( data, (byte) 47 );
	    requestLayout();
	}
	catch (Exception ignored)
	{
	}
    }

    public final void onList( final String[] jids )
    {
	checkMembership(jids);
    }

    /**
     * Starts the icon spinner when the group jid appears in the list and stops it otherwise,
     * including when the list is null or empty. Example: ["a","g"] with jid "g" gives
     * startSpinner.
     */
    private void checkMembership( final String[] jids )
    {
	if ( jids != null )
	{
	    for ( int i = 0; i < jids.length; ++i )
	    {
		if ( jids[i].equals(chatEntry.jid) )
		{
		    startSpinner();
		    return;
		}
	    }
	}

	stopSpinner();
    }

    /**
     * Returns null for invisible entries, an empty file, or any open, decode or scaling error, so
     * callers only need to handle null.
     */
    private Image loadIcon()
    {
	if ( !chatEntry.isVisible() )
	    return null;

	ChatSessionManager session = ChatSessionManager.getInstance();
	ChatDatabase store = session.getStore();
	String path = store.profPicPath(chatEntry.jid);

	FileConnection connection = null;
	InputStream input = null;
        Image image = null;

	try
	{
	    connection =
		AppUtils.openFileConnection( path, 1 );

	    // A zero-size file yields null and the placeholder icon.
	    if ( connection.fileSize() > 0 )
	    {
	    	input = connection.openInputStream();
	    	image = Image.createImage(input);

		// A scaling failure also gives null rather than the unscaled image, so an oversized image
		// is never shown.
		try
		{
		    image = ImageUtil.scaleImageAspect(
			image, 62, 62, true );
		}
		catch ( Throwable t )
		{
		    AppUtils.logEntry(
			-8823831393166151978L,
			new Object[]
			{
			    t.toString()
			});

		    image = null;
		}
	    }
	}
	catch ( Throwable t )
	{
	    AppUtils.logEntry(
		-4764880811886925234L,
		new Object[]
		{
		    String.valueOf(path),
		    t.toString()
		});

	    image = null;
	}
	finally
	{
	    AppUtils.closeInput(input);
	    AppUtils.closeConnection(connection);
	}

	return image;
    }

    /**
     * The null check keeps it to one timer; the overlay is added once and animated every 200 ms by
     * SpinnerTask.
     */
    private synchronized void startSpinner()
    {
	if ( spinnerTimer == null && iconBox != null )
	{
	    iconBox.addOverlay(ImageAssets.mediumSpinner);

	    SpinnerTask task = new SpinnerTask(iconBox);

	    spinnerTimer = new SafeTimer(
		this.getClass() + " spinner",
		1 );

	    spinnerTimer.scheduleAtFixedRate(
                task, 200, 200 );
	}
    }

    /**
     * Cancels the timer and removes the overlay added by startSpinner; calling it again is
     * harmless.
     */
    private synchronized void stopSpinner()
    {
	if ( spinnerTimer != null && iconBox != null )
	{
	    spinnerTimer.cancel();
	    spinnerTimer = null;
	    iconBox.removeOverlay(ImageAssets.mediumSpinner);
	}
    }

    /**
     * Re-checks membership from the session's current list each time the screen appears.
     */
    public final void showNotify()
    {
	String[] jids = ChatSessionManager.getInstance().getLabels();
	checkMembership(jids);
	super.showNotify();
    }

    /**
     * Stops the spinner so its timer does not keep running while the screen is hidden.
     */
    public final void hideNotify()
    {
	stopSpinner();
	super.hideNotify();
    }

    protected final KeyboardAwareCanvas createKeyboardHandler()
    {
	return new KeyboardLayoutCanvas(this);
    }

    /**
     * True when sender is in source, or when source is null or empty and sender matches tag.
     * Example: source [] with sender "a" and tag "a" gives true; source ["b"] with sender "a"
     * gives false whatever tag is.
     */
    static boolean shouldShowMember(
	Vector source, String sender, String tag )
    {
	return
	    (source != null && source.contains(sender)) ||
	    ((source == null || source.isEmpty()) &&
	     !AppUtils.stringsDiffer(sender, tag));
    }

    /**
     * Ignores updates whose remote is null or another group. For this group it stores the
     * capabilities, picks the notice text by admin kind and by flag validity, and ends the loading
     * spinner.
     */
    public final void onChange( String remote, long newCaps )
    {
	AppUtils.doNothing();

	if ( remote == null || !remote.equals(groupJid) )
	    return;

	AppUtils.doNothing();

	pendingRequest = new CapRecord(newCaps);

	String title = null;
	String message = null;

	// With flag 4096 unset or the record invalid, one message pair is used; otherwise the other.
	// Each pair also differs by isAdmin.
	if ( isLocallyAdmin || isAdmin )
	{
	    if ( !pendingRequest.hasFlag(4096L) ||
		 !pendingRequest.isValid() )
	    {
		if ( isAdmin )
		{
		    message = LangResources.getString(
			769 );
		}
		else
		{
		    message = LangResources.getString(
		       768 );
		}

		title = "\ue145";
	    }
	    else
	    {
		if ( isAdmin )
		{
		    message = LangResources.getString(
			758 );
		}
		else
		{
		    message = LangResources.getString(
			757 );
		}

		title = "\ue144";
	    }
	}
	else
	{
	    // For users who are neither kind of admin the notice row is dropped, and message and title
	    // stay null.
	    detailsGroup.removeChild(actionGroup);
	}

	titleLabel.setText(message);
	subtitleLabel.setText(title);

	if ( loadingSpinner != null )
	{
	    loadingSpinner.stop();
	    removeListener( loadingSpinner );
	    loadingSpinner = null;
	}

	requestLayout();
    }

    private String getLearnMoreText()
    {
	if ( pendingRequest == null ||
	     !pendingRequest.hasFlag(4096L) )
	{
	    if ( isAdmin )
	    {
		return
		    LangResources.getString(
			772);
	    }

	    return
		LangResources.getString(
		    770);
	}

	if ( isAdmin )
	{
	    return
		LangResources.getString(
		    773);
	}

	return
	    LangResources.getString(
		771);
    }

    /**
     * Calls super first. Any branch below that matches returns true; only an unmatched command
     * returns super's result. Branch order matters, because chatMenuItem and muteMenu can claim a
     * command before the later checks.
     */
    public final boolean handleCommand( MenuCommand command, Widget target )
    {
	boolean result = super.handleCommand( command, target );

	if ( command == inviteButton ||
		command == cancelButton )
	{
	    // While composing, a three-way dialog offers save, discard or cancel through the three
	    // tasks; otherwise the screen simply returns to its parent.
	    if ( composing )
	    {
		SaveContentTask saveTask = new SaveContentTask(this);
		NotifyTask discardTask = new NotifyTask(this);
		ReleaseTask cancelTask = new ReleaseTask(this);

		Dialogs.showAlertDialog(
		    2,
		    "",
		    !isAdmin ? LangResources.getString(354)
			     : LangResources.getString(547),
		    saveTask, discardTask, cancelTask,
		    ContactListMidlet.getInstance()._display,
		    this,
		    true );
	    }
	    else
	    {
		ChatSessionManager.getInstance().setScreen(parent);
	    }
	}
	else if ( command == addMemberItem ||
		command == addMemberCommand )
	{
	    // Opens a selectable list built from the current members, with this screen as listener.
	    memberListModel = new FilteredList(
		selectUserCommand, memberJids, false, this );

	    String title = !isAdmin ? LangResources.getString(195)
				    : LangResources.getString(196);

	    addUserDialog = new ChatSelectScreen( title, memberListModel );
	    addUserDialog.addItem(dismissCommand);
	    addUserDialog.setListener(this);
	    ChatSessionManager.getInstance().setScreen(addUserDialog);
	}
	else if ( command == selectUserCommand )
	{
	    if ( addUserDialog != null )
	    {
		// The selected row is mapped to a jid through the list model, not through groupMenu.
		int index = addUserDialog.listView.getSelectedIndex();
		String jid = memberListModel.getJid(index);
		ChatSessionManager session = ChatSessionManager.getInstance();
		String name = session.getDisplayName(jid);

		SafeTask task = new JoinGroupTask(
                    this, "group add user", jid );

		// For regular groups the add is confirmed in a dialog over the add-user screen; for
		// special chats the task runs at once.
		if ( !isAdmin )
		{
		    String message = LangResources.getStringWithArg(
			194, name );

		    Dialogs.showAlertDialog(
			1,
			"",
			message,
			task, null, null,
			ContactListMidlet.getInstance()._display,
			addUserDialog,
			true );
		}
		else
		{
		    task.run();
		}
	    }
	}
	else if ( command == dismissCommand )
	{
	    ChatSessionManager session = ChatSessionManager.getInstance();
	    session.setScreen(this);

	    addUserDialog = null;
	    memberListModel = null;
	}
	else if ( command == sendButton )
	{
	    try
	    {
		String content = messageField.editor.getContent();
		// Sends only when the name is non-empty, except in special chats, where an empty name is
		// sent too. The jid and name are encoded as a prefixed string pair.
		if( (content != null && content.length() > 0) ||
		    isAdmin )
		{
		    String[] sufficient = { chatEntry.jid, content };
		    byte category = (byte) 45;
		    byte[] bytes = MessageCodec.stringsWithPrefixToBytes(
			sufficient, (byte) 0 );
		    ChatSessionManager.getInstance().sendBytes(
			bytes, category );

		    // After sending, composing mode is undone in reverse: send command off, cancel out,
		    // invite back, focus on the main list.
		    composing = false;
		    messageField.removeCommand(sendButton);
		    removeItem(cancelButton);
		    addItem(inviteButton);
		    setFocus2( tabPanel.getMainList() );
		}
	    }
	    catch ( Exception e )
	    {
		AppUtils.logEntry(
		    -1777282463498927091L,
		    new Object[]
		    {
			e.toString()
		    });
	    }
	}
	else if ( command == infoButton )
	{
	    ImagePreviewScreen screen = new ImagePreviewScreen(
		this, chatEntry.jid, true );

	    // Only local admins get the icon menu on the preview screen.
	    if ( isLocallyAdmin )
		screen.addItem(iconMenu);

	    screen.setListener(this);
	    ChatSessionManager.getInstance().setScreen(screen);
	}
	else if ( command == leaveButton )
	{
	    // Starts media selection through the session's share handler, passing the name field.
	    ShareHandler groups =
		ChatSessionManager.getInstance().getGroups();

	    groups.selectMedia( this,
		(byte) 1,
		messageField );
	}
	else if ( command == settingsButton )
	{
	    // The picked contact comes back through onResult.
	    ContactPicker picker = new ContactPicker(this, this);
	    ChatSessionManager.getInstance().setScreen(picker);
	}
	else if ( command == removeIconButton )
	{
	    leaveGroup();
	}
	else if ( chatMenuItem.handleCommand(
		this, chatEntry.jid, command ))
	{
	}
	else if ( command == openChatCommand )
	{
	    // The menu row index maps to a jid through groupMenu.
	    int index = contactList.getSelectedIndex();
	    String jid = groupMenu.getJid(index);

	    String chatJid = jid;
	    ChatScreen screen = new ChatScreen( chatJid );
	    ChatSessionManager.getInstance().setScreen(screen);
	}
	else if ( command == removeMemberCommand )
	{
	    int index = contactList.getSelectedIndex();
	    String jid = groupMenu.getJid(index);

	    ChatSessionManager session;
	    session = ChatSessionManager.getInstance();
	    boolean isPlayer = !AppUtils.stringsDiffer(
		session.ownJid, jid );

	    // Removing is allowed when the target is not the user, or in special chats, and only while
	    // more than one member remains. Example: one member left, so the branch logs instead.
	    if ( (!isPlayer || isAdmin ) &&
		 memberJids.size() > 1 )
	    {
		String name = session.getDisplayName(jid);
      String messageCopy;
		SafeTask task = new LeaveGroupTask(
                    this, "group remove user", jid );

		// Regular groups confirm with the member and group names; special chats remove at once.
		if ( !isAdmin )
		{
		    messageCopy = LangResources.getStringWith(
			270,
			name, chatEntry.info.displayName );
		    
		    Dialogs.showConfirm(
			messageCopy, task,
			this, false);
		}
		else
		{
		    task.run();
		}
	    }
	    else
	    {
		// Logs why removal was refused: whether the target is the user, and the member count.
		String playerText = new Boolean(isPlayer).toString();
		String sizeText = Integer.toString(memberJids.size());

		AppUtils.logEntry(
		    2333768965188169062L,
		    new Object[]
		    {
			playerText, sizeText
		    });
	    }
	}
	else if ( command == openAddContactCommand )
	{
	    int index = contactList.getSelectedIndex();
	    String sender = groupMenu.getJid(index);

	    AddContactScreen.openAddContact(sender);
	}
	else if ( command == addContactCommand )
	{
	    int index = contactList.getSelectedIndex();
	    String sender = groupMenu.getJid(index);

	    AddContactScreen screen =
		new AddContactScreen(this, sender);

	    ChatSessionManager.getInstance()
		.setScreen(screen);
	}
	else if ( this.muteMenu.applyMute(
		chatEntry.jid, command ))
	{
	    refreshMenu();
	}
	else if ( command == muteCommand )
	{
	    // Passes 0 as the mute end, then rebuilds the menu.
	    MuteMenu.setMuteUntil( chatEntry.jid, 0L );
	    refreshMenu();
	}
	else if ( command == listContactsCommand )
	{
	    // A session count of 0 means no cap. Example: count 5 with 8 members takes the first 5,
	    // then drops the user's own jid.
	    int sessionCount = LicenseStore.getSessionCount();
	    int count = (0 == sessionCount) ? memberJids.size()
		: Math.min(sessionCount,
			   memberJids.size());

	    ChatSessionManager session;
	    session = ChatSessionManager.getInstance();
	    String ownJid = session.ownJid;

	    Vector contacts = new Vector(count);

	    for ( int i = 0; i < count; ++i )
	    {
		String jid = (String) memberJids.elementAt(i);

		if ( AppUtils.stringsDiffer( jid, ownJid ))
		    contacts.addElement(jid);
	    }

	    BroadcastListScreen screen =
		new BroadcastListScreen( parent, contacts );

	    ChatSessionManager.getInstance().setScreen(screen);
	}
	else if ( command == makeAdminCommand )
	{
	    int index = contactList.getSelectedIndex();
	    String jid = groupMenu.getJid(index);
	    ChatSessionManager session = ChatSessionManager.getInstance();
	    String name = session.getDisplayName(jid);

	    // Always confirmed in a dialog, whatever isAdmin is.
	    SafeTask task =
		new AddMemberTask(
		    this, "group make admin", jid );
      String messageCopy;

	    messageCopy = LangResources.getStringWith(
		701,
		name, chatEntry.info.displayName );

	    Dialogs.showConfirm(
		messageCopy, task,
		this, false);
	}
	else if ( command == learnMoreCommand )
	{
	    // Shows the message chosen by getLearnMoreText, with a button that runs LearnMoreTask.
	    String info = getLearnMoreText();

	    LearnMoreTask task =
		new LearnMoreTask( this, "e2e learn more launcher" );

	    Dialogs.showConfirmWithTitle(
		null, info,
		-2,
		this,
		LangResources.getString(81),
		LangResources.getString(121),
		task );
	}
	else if ( command == securityCodeCommand )
	{
	    int index = contactList.getSelectedIndex();

	    String sender = groupMenu.getJid(index);
	    SecurityCodeScreen screen =
		new SecurityCodeScreen(sender, this, true);

	    ChatSessionManager session = ChatSessionManager.getInstance();
	    session.setScreen(screen);
	}
	else
	    return result;

	return true;
    }

    /**
     * Starts the spinner, then the background task that loads the group's jids.
     */
    private void startLoading()
    {
	loadingSpinner.start();

	ItemRefreshTask task =
	    new ItemRefreshTask( this, "loading group jids" );
	task.start();
    }

    /**
     * With an image, it sets the mask and shadow, shows info on select, and offers
     * removeIconButton. Without one, it shows the placeholder, and the default command becomes the
     * icon menu for local admins or info for everyone else.
     */
    private void setIcon( Image image )
    {
	if ( iconBox == null )
	    return;

	if ( image != null )
	{
	    iconBox.setImage(image);
	    iconBox.addOverlay(ImageAssets.groupIconMask);
	    iconBox.addOverlay(ImageAssets.groupIconShadow);
	    iconBox.addCommand(iconMenu);
	    iconBox.setDefaultCommand(infoButton);
	    iconMenu.addItem(removeIconButton, false);
	}
	else
	{
	    iconBox.removeOverlay(ImageAssets.groupIconMask);
	    iconBox.addOverlay(ImageAssets.groupIconShadow);
	    iconBox.setImageAsset(noImageIcon);
	    iconBox.addCommand(infoButton);

	    if ( isLocallyAdmin )
	    {
		iconBox.setDefaultCommand(iconMenu);
	    }
	    else
	    {
		iconBox.addCommand(iconMenu);
	    }

	    iconMenu.removeItem(removeIconButton);
	}
    }

    /**
     * Special chats are capped by the session count and others by the retry count. Example: 3
     * members with a cap of 3 gives false.
     */
    private boolean canAddMembers()
    {
	if ( isAdmin || canAddMember )
	{
	    if ( !isAdmin )
	    {
		return memberJids.size() <
		    LicenseStore.getRetryCount();
	    }

	    return memberJids.size() < LicenseStore.getSessionCount();
	}

	return false;
    }

    /**
     * Rebuilds the menu from the selected tab and the admin flags; runs on tab change and after
     * mute changes.
     */
    private synchronized void refreshMenu()
    {
	Widget selected = tabPanel.getSelectedItem();

	// The name field only reports to this screen on the details tab for local admins.
	if ( selected == detailsGroup && isLocallyAdmin )
	{
	    messageField.addListener(this);
	}
	else
	{
	    messageField.removeListener(this);
	}

	if ( selected == detailsGroup && isLocallyAdmin &&
	    chatEntry.isVisible() )
	{
	    addItem(iconMenu);
	}
	else
	    removeItem(iconMenu);

	if ( selected == contactList && canAddMembers() )
	    addItem(addMemberItem);
	else
	    removeItem(addMemberItem);

	// Mute items appear only on the details tab for local admins outside special chats.
	if ( isLocallyAdmin && !isAdmin &&
	    selected == detailsGroup )
	{
	    long expiration = System.currentTimeMillis();
	    long timeOut = chatEntry.info.muteExpiryMillis;

	    // A past expiry means not muted: the mute menu shows and the timer line is cleared.
	    // Otherwise unmute shows with the end date and time.
	    if ( timeOut < expiration )
	    {
		addItem(muteMenu);
		removeItem(muteCommand);
		timerLabel.setText("");
		requestLayout();
	    }
	    else
	    {
		addItem(muteCommand);
		removeItem(muteMenu);
		String date = TimeFormatter2.formatDate(timeOut, true);
		date += AppConstants.space;
		date += TimeFormatter2.formatTime(timeOut);

		String timerText = LangResources.getStringWithArg(
		    298,
		    date );

		timerLabel.setText(timerText);
		requestLayout();
	    }
	}
	else
	{
	    removeItem(muteMenu);
	    removeItem(muteCommand);
	}

	// The shared chat menu appears only on the details tab.
	if ( selected == detailsGroup )
	    addItem(chatMenuItem);
	else
	    removeItem(chatMenuItem);

	repaint();
    }

    // Accessors for the tasks and items that work on this screen
    static ChatEntry getSession( GroupChatScreen screen )
    {
	return screen.chatEntry;
    }

    static String getGroupJid( GroupChatScreen screen )
    {
	return screen.groupJid;
    }

    static Screen getCommandSink( GroupChatScreen screen )
    {
	return screen.parent;
    }

    static Vector getMemberJids( GroupChatScreen screen )
    {
	return screen.memberJids;
    }

    /**
     * Replaces the vector; later size checks and list-contacts read the new one.
     */
    static void setMemberJids( GroupChatScreen screen, Vector jids )
    {
	screen.memberJids = jids;
    }

    static Vector getAdminJids( GroupChatScreen screen )
    {
	return screen.adminJids;
    }

    static void setAdminJids( GroupChatScreen screen, Vector jids )
    {
	screen.adminJids = jids;
    }

    static GroupOptionsMenu getMemberList( GroupChatScreen screen )
    {
	return screen.groupMenu;
    }

    static boolean isAdminOf( GroupChatScreen screen )
    {
	return screen.isAdmin;
    }

    static boolean isLocallyAdminOf( GroupChatScreen screen )
    {
	return screen.isLocallyAdmin;
    }

    /**
     * Writes canAddMember, which canAddMembers combines with isAdmin.
     */
    static void setAdmin( GroupChatScreen screen, boolean admin )
    {
	screen.canAddMember = admin;
    }

    static boolean canAddMemberOf( GroupChatScreen screen )
    {
	return screen.canAddMember;
    }

    /**
     * Writes isLocallyAdmin; the menu reflects it after the next refreshMenu.
     */
    static void setCanAddMember( GroupChatScreen screen, boolean canAdd )
    {
	screen.isLocallyAdmin = canAdd;
    }

    static boolean canAddMembersOf( GroupChatScreen screen )
    {
	return screen.canAddMembers();
    }

    /**
     * Changes only the flag, not the invite or cancel items.
     */
    static void setPendingContent( GroupChatScreen screen, boolean pending )
    {
	screen.composing = pending;
    }

    static TextInputField2 getMessageField( GroupChatScreen screen )
    {
	return screen.messageField;
    }

    static LinkTextItem getHeaderLabel( GroupChatScreen screen )
    {
	return screen.headerLabel;
    }

    static LinkTextItem getMemberLabel( GroupChatScreen screen )
    {
	return screen.statusLabel;
    }

    static LinkTextItem getFooterLabel( GroupChatScreen screen )
    {
	return screen.footerLabel;
    }

    static LinkTextItem getTitleLabel( GroupChatScreen screen )
    {
	return screen.titleLabel;
    }

    /**
     * Returns securityCodeCommand.
     */
    static MenuCommand getRemoveButton( GroupChatScreen screen )
    {
	return screen.securityCodeCommand;
    }

    static Image loadIconOf( GroupChatScreen screen )
    {
	return screen.loadIcon();
    }

    static void setIconOf( GroupChatScreen screen, Image image )
    {
	screen.setIcon(image);
    }

    static void refreshMenuOf( GroupChatScreen screen )
    {
	screen.refreshMenu();
    }

    static void setChatSelectScreen( GroupChatScreen screen, ChatSelectScreen dialog )
    {
	screen.addUserDialog = dialog;
    }

    static void setMessageListView( GroupChatScreen screen, MessageListView model )
    {
	screen.memberListModel = model;
    }
}
