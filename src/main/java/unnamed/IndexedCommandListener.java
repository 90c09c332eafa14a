package unnamed;

/**
 * Variant of CommandListener2 that also receives an index within the widget and an extra flag.
 */
public interface IndexedCommandListener
		extends CommandListener2 {
	/**
	 * @param cmd       command that was entered.
	 * @param widget    widget the command applies to.
	 * @param index     index within the widget.
	 * @param immediate additional flag passed with the command.
	 */
	public boolean handleIndexedCommand(MenuCommand cmd, Widget widget, int index,
			boolean immediate);
}
