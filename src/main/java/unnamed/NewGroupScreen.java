/*
 * Collects a new group's name, an optional photo and its participants before handing them to
 * GroupEditScreen. The members vector is created here and passed to GroupEditScreen, which fills
 * it on the way back, so it carries the selection across visits. Photo selection goes through the
 * media picker into onSelected, then through MediaSendScreen back into onResult, which keeps the
 * photo and shows its file name. Back leaves directly when no members are chosen and asks for
 * confirmation otherwise.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Create a new group by entering a name and selecting contacts
 *
 */
public final class NewGroupScreen extends Screen 
        implements ShareListener, MediaResultCallback {
	private final MenuCommand saveCmd = new MenuCommand(LangResources.getString(149), MenuCommand.PRIORITY_8, 1);
	private final MenuCommand backCmd = new MenuCommand(LangResources.getString(89), MenuCommand.PRIORITY_14, 1);
	private final MenuCommand photoCmd = new MenuCommand(LangResources.getString(626), MenuCommand.PRIORITY_12, 1);
	private final MenuCommand contactsCmd = new MenuCommand(LangResources.getString(176), MenuCommand.PRIORITY_12, 1);
	/**
	 * Submenu holding the photo and contacts commands, added to it in the constructor.
	 */
	private final ComponentGroup photoItem = new ComponentGroup(LangResources.getString(164), MenuCommand.PRIORITY_12, 1);
    private final Container container;
  	
    private final TextInputField2 nameInput;
    private final SectionHeader headerLabel;
    private final Screen parentScreen;
    private final LinkTextItem photoStatus;
    
    private Contact2 selectedPhoto;
    private final Vector members;
    private static final Font titleFont = TextUtils2.smallPlainFont;
    
    /**
     * Initialize inputs.
     */
	public NewGroupScreen(Screen oldScreen) {
		this.photoItem.addItem(photoCmd, false);
		this.photoItem.addItem(contactsCmd, false);
		this.selectedPhoto = null;
		members = new Vector();
		
		this.parentScreen = oldScreen;
		addItem(backCmd);
		addItem(saveCmd);
		addItem(photoItem);
	
		container = new Container(8L, true);
		container.setMargins2(0, 9, 0, 16);
		
		// add title label
		headerLabel = new SectionHeader(LangResources.getString(303));
		if (PlatformDetector.ashaPlatform) {
		    // The negative margins cancel the container's own margins (0, 9, 0, 16) at the same
		    // positions so the header can span the full width; only the non-Asha layout adds the
		    // bottom margin of 17.
		    headerLabel.setMargins(0, -9, 0, -16);
		} else {
		    headerLabel.setMargins(0, -9, 17, -16);
		}
		container.add(headerLabel);

		// set up the hint text
        LinkTextItem titleText = new LinkTextItem(LangResources.getString(272), titleFont, 0x464747);
        container.add(titleText);
        if (DeviceInfo2.isRtlLanguage())
            titleText.setAnchor(Graphics.TOP | Graphics.RIGHT);

		// set up the text input field
		nameInput = new TextInputField2(this, null, LicenseStore.getBackoff(), 0, -1, 1, -1);
		nameInput.addListener(this);
		if (PlatformDetector.ashaPlatform) {
		    nameInput.setMargins(0, 7, 0, 0);
		} else {
		    nameInput.setMargins(9, 7, 15, 0);
		}
		container.add(nameInput);

		// set up the status label
		photoStatus = new LinkTextItem("");
		container.add(photoStatus);
		
		addComponent(container);
		setFocus2(nameInput);
		
		configureHandler(container, headerLabel, null, null, 0x8e, true);
	}

	protected final KeyboardAwareCanvas createKeyboardHandler() {
		return new KeyboardLayoutCanvas(this);
	}
	
    public final boolean handleCommand(MenuCommand cmd, Widget target) {
		boolean result = super.handleCommand(cmd, target);
		if (cmd == backCmd) {
			// check if anyone added to group
			if (members.size() == 0) {
				ChatSessionManager.getInstance().setScreen(parentScreen);
			} else {
			    Dialogs.showConfirm(LangResources.getString(548), new SafeTask("cancel new group") {
					public final void execute() {
						ChatSessionManager.getInstance().setScreen(parentScreen);
					}
				}, this, true);
			}
		} else if (cmd == saveCmd) {
			// open the screen to add group participants
			String name;
			// A null or empty name does nothing and the screen stays open.
			if (((name = nameInput.editor.getContent()) != null) && name.length() > 0) {
				// The members vector itself is passed, so GroupEditScreen writes its selection
				// into this screen's list; parentScreen is where GroupEditScreen returns after
				// creating the group.
				GroupEditScreen groupEditScreen = new GroupEditScreen(this, parentScreen, name, members, selectedPhoto);
				ChatSessionManager.getInstance().setScreen(groupEditScreen);
			}
		} else if (cmd == photoCmd) {
			// select an image
			ChatSessionManager.getInstance().getGroups().selectMedia(this, (byte) 1, nameInput);
		} else if (cmd == contactsCmd) {
			// select the participants
			ContactPicker picker = new ContactPicker(this, 
			            this);
			ChatSessionManager.getInstance().setScreen(picker);
		} else {
			return result;
		}
		return true;
	}

	/**
	 * Selection handler
	 */
	public final void onSelected(byte type, String resaId, String clipContent, String filePath, long filePos) {
		// Only filePath is used; it is escaped into a URL for MediaSendScreen.
		String mediaUrl = AppUtils.toEscapedUrl(filePath);
		// This screen is both the return screen and the MediaResultCallback, so the chosen photo
		// comes back through onResult.
		MediaSendScreen sendScreen = new MediaSendScreen(this, this, mediaUrl);
		ChatSessionManager.getInstance().setScreen(sendScreen);
	}
	
	/**
	 * got photo result
	 */
	public final void onResult(Contact2 photo) {
		selectedPhoto = photo;
		photoStatus.setText("Photo selected: " + AppUtils.getFileName(photo.localPath));
		// The status label's text has changed length, so the layout is redone.
		requestLayout();
	}	
}
