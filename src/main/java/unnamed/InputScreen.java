/*
 * Abstract screen for editing one text value: a title header above a text field prefilled with the
 * given content. Subclasses supply the input constraints and handle the submitted text in
 * onSubmit. Back and cancel both return to returnScreen; Save only calls onSubmit, so any
 * navigation after saving is up to the subclass. When the field reports a selection with bit 1
 * set, the Back command is swapped for Cancel.
 */
package unnamed;

/**
 * Edit a single field
 *
 */
public abstract class InputScreen extends Screen implements CommandListener2 {
	private final MenuCommand saveCmd = new MenuCommand(LangResources.getString(167), MenuCommand.PRIORITY_8, 1);
	private final MenuCommand cancelCmd = new MenuCommand(LangResources.getString(89), MenuCommand.PRIORITY_14, 1);
	private final MenuCommand backCmd = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 1);
	private final TextInputField2 inputField;
	private final SectionHeader titleLabel;

	protected final Screen returnScreen;
	protected final Container container;
 
	/**
	 * Initialize inputs.
	 */
	public InputScreen(Screen screen, String title, String content) {
		returnScreen = screen;
	
		container = new Container(8L, true);
		
		// add title label
		titleLabel = new SectionHeader(title);
		container.add(titleLabel);
		
		// set up the text input field
		inputField = new TextInputField2(this, 
		            null, 
		            getInputConstraints(), 0, -1, 1, -1);
		if (PlatformDetector.ashaPlatform) {
		    inputField.setMargins(5, 10, 5, 10);
		} else {
		    inputField.setMargins(15, 10, 15, 10);
		}
		inputField.addListener(this);
		// The initial content is inserted at position 0 of the empty editor.
		inputField.editor.insert(content, 0);
		container.add(inputField);
		
		addComponent(container);
		setFocus2(inputField);

		addItem(backCmd);
		addItem(saveCmd);
		
		configureHandler(container, titleLabel, null, null, 0x8a, true);
	}
	
	protected abstract int getInputConstraints();
	
	protected abstract void onSubmit(String value);

	protected final KeyboardAwareCanvas createKeyboardHandler() {
		return new KeyboardLayoutCanvas(this);
	}
	
	/**
	 * track focus
	 */
	public final void onSelect(TextInputField2 item, int options) {
		super.onSelect(item, options);
		if (item == inputField) {
			// Only bit 1 of options triggers the swap; other selections leave the Back command in
			// place.
			if ((options & 1) != 0) {
				removeItem(backCmd);
				addItem(cancelCmd);
			}
		}
	}
	
	/**
	 * command handler
	 */
	public final boolean handleCommand(MenuCommand cmd, Widget target) {
		// The superclass always sees the command first, but its result is returned only for
		// commands this screen does not handle.
		boolean result = super.handleCommand(cmd, target);
		ChatSessionManager sessionManager = ChatSessionManager.getInstance();
		if (cmd == backCmd || cmd == cancelCmd) {
			// go back
			sessionManager.setScreen(returnScreen);
		} else if (cmd == saveCmd) {
			// submit the entered value
			onSubmit(inputField.editor.getContent());
		} else {
			return result;
		}
		return true;
	}
}
