package unnamed;

/**
 * Receives a menu command together with the widget it was issued for.
 */
public interface CommandListener2 {
	/**
	 * @param cmd command to process.
	 * @param context widget receiving the command.
	 */
	boolean handleCommand(MenuCommand cmd, Widget context);
}
