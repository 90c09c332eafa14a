package unnamed;

import com.nokia.mid.ui.TextEditor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Access to the S40 extensions of a TextEditor (cursor wrapping, input indicators and the
 * editor's own commands). TextInputField2 loads an implementation by name when the phone has
 * the S40 TextEditor class; without one the field works with the plain TextEditor.
 */
public abstract class EditorBackend {
	/**
	 * Binds the backend to an editor.
	 *
	 * @return false if the editor does not have the extensions
	 */
	public abstract boolean attach(TextEditor editor);

	/** Returns the platform value of one of the constants the field uses, by its number. */
	public abstract int getConstant(int which);

	public abstract void setCursorWrap(int mode);

	/** Icons of the input mode indicators (such as the case or the language). */
	public abstract Image[] getIndicatorIcons();

	/** Commands the editor offers, such as the input mode menu. */
	public abstract Command[] getTextEditorCommands();

	/** True for a command that opens a menu of its own. */
	public abstract boolean isMenuCommand(Command command);

	/** True for a command the editor wants key presses and releases for. */
	public abstract boolean isCommandKeyWanted(Command command);

	/**
	 * Runs an editor command.
	 *
	 * @param event one of the constants for a key press, a key release or a selection
	 * @return true if the editor consumed the command
	 */
	public abstract boolean launchTextEditorCommand(Command command, int event);
}
