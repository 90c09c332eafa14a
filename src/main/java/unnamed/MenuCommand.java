package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public class MenuCommand {
	/**
	 * Each priority takes the next counter value in declaration order, so reordering these
	 * declarations changes how commands sort.
	 */
	private static int priorityCount;

	public static final Priority PRIORITY_0 = new Priority(priorityCount++, 0);

	protected static final Priority PRIORITY_1 = new Priority(priorityCount++, 0);

	static final Priority PRIORITY_2 = new Priority(priorityCount++, 0);

	protected static final Priority PRIORITY_3 = new Priority(priorityCount++, 1);

	protected static final Priority PRIORITY_4 = new Priority(priorityCount++, 2);

	/**
	 * PRIORITY_5 and PRIORITY_6 use the one-argument constructor, giving level -1.
	 */
	protected static final Priority PRIORITY_5 = new Priority(priorityCount++);

	protected static final Priority PRIORITY_6 = new Priority(priorityCount++);

	private static Priority PRIORITY_7 = new Priority(priorityCount++, 2);

	public static final Priority PRIORITY_8 = new Priority(priorityCount++, 1);

	public static final Priority PRIORITY_9 = new Priority(priorityCount++, 2);

	public static final Priority PRIORITY_10 = new Priority(priorityCount++, 1);

	public static final Priority PRIORITY_11 = new Priority(priorityCount++, 1);

	public static final Priority PRIORITY_12 = new Priority(priorityCount++, 0);

	private static Priority PRIORITY_13 = new Priority(priorityCount++, 0);

	public static final Priority PRIORITY_14 = new Priority(priorityCount++, 2);

	public static final Priority PRIORITY_15 = new Priority(priorityCount++, 2);

	static final Priority PRIORITY_16 = new Priority(priorityCount++, 0);

	/**
	 * Returns true if given commands are the same.
	 */
	public static boolean isDuplicate(Command a, Command b) {
		// Null on either side never counts as a duplicate.
		if (a != null && b != null) {
			if (a.getCommandType() == b.getCommandType()) {
				if (a.getPriority() == b.getPriority()) {
					// Labels are compared through AppUtils.stringsDiffer.
					if (!AppUtils.stringsDiffer(a.getLabel(), b.getLabel())) {
						if (!AppUtils.stringsDiffer(a.getLongLabel(), b.getLongLabel())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/* Components */

	public String label;
	public final String longLabel;
	public final Priority priority;
	public final int order;
	public final ImageSprite icon;

	// State & behavior
	private boolean enabled = true;
	private boolean consumed = false;
	private boolean blocked = false;

	private CommandTarget listener = null;

	// Label text is always available.
	public TextBlock labelText;

	private Vector targets = null;

	/* Convenience operations */

	public String toString() {
		return label + " [" + super.toString() + ']';
	}

	/* Constructors */

	public MenuCommand(String label, Priority priority, int order) {
		this(label, null, priority, order);
	}

	public MenuCommand(String label, String longLabel, Priority priority, int order) {
		this(label, longLabel, priority, order, null);
	}

	public MenuCommand(String label, String longLabel, Priority priority, int order,
			ImageSprite icon) {
		this.longLabel = longLabel;
		this.priority = priority;
		this.order = order;
		this.icon = icon;

		setLabel(label);
	}

	/* Properties */

	final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Marks this command as consumed.
	 */
	public final void consume(boolean delegate) {
		consumed = true;
	}

	/**
	 * Returns true if the command at the end of the delegate chain is consumed.
	 */
	public final boolean isConsumed() {
		MenuCommand target = this;

		// The delegate chain must end in a command that returns itself, or this loop never ends.
		for (; ; ) {
			MenuCommand next = target.getDelegate();
			if (next == target) {
				break;
			}
			target = next;
		}
		// The flag is read from the last command in the chain, not from this one.
		return target.consumed;
	}

	/**
	 * Marks this command as blocked.
	 */
	public final void block(boolean delegate) {
		blocked = true;
	}

	/**
	 * Returns true if the command at the end of the delegate chain is blocked.
	 */
	public final boolean isBlocked() {
		MenuCommand target = this;

		for (; ; ) {
			MenuCommand next = target.getDelegate();
			if (next == target) {
				break;
			}
			target = next;
		}
		return target.blocked;
	}

	public final void setListener(CommandTarget l) {
		listener = l;
	}

	public final CommandTarget getListener() {
		MenuCommand target = this;

		for (; ; ) {
			MenuCommand next = target.getDelegate();
			if (next == target) {
				break;
			}
			target = next;
		}
		return target.listener;
	}

	/**
	 * Positive when this command has a lower priority order than c, or the same order and a higher
	 * order field. Example: priority orders 2 and 5 give 3.
	 */
	final int comparePriority(MenuCommand c) {
		int p = priority.order;
		int l = c.priority.order;

		if (p != l) {
			return l - p;
		}
		return order - c.order;
	}

	/**
	 * Delegate command overriden in the subclass.
	 * Retrieve delegated state & actions from returned command instead
	 * unless it's this command object (default).
	 */
	MenuCommand getDelegate() {
		return this;
	}

	/* Target stack management */

	/**
	 * Updates the command label.
	 */
	public final void setLabel(String newLabel) {
		// Writing the public label field directly leaves labelText stale; use this method.
		label = newLabel;
		labelText = new TextBlock(newLabel);
	}

	/**
	 * Locates the command stack associated with a command target.
	 *
	 * @param target target object with which the stack has been
	 *               registered.
	 * @return command stack object where this command was registered,
	 * or null when not found.
	 */
	final CommandStack findTargetStack(Object target) {
		for (int i = 0; i < (targets != null ? targets.size() : 0); ++i) {
			CommandStack stack = (CommandStack) targets.elementAt(i);

			// Keys are matched by identity, not equals.
			if (CommandStack.getKey(stack) == target) {
				return stack;
			}
		}
		return null;
	}

	/**
	 * Locates currently existing command stack registered with the
	 * command, or creates a new one.
	 *
	 * @param target target object with which the stack is registered.
	 * @return existing or newly created command stack.
	 */
	final CommandStack obtainTargetStack(Object target) {
		CommandStack stack;

		stack = findTargetStack(target);
		if (stack != null) {
			return stack;
		}
		// The new stack inserts this command itself.
		stack = new CommandStack(target, this);
		addTargetStack(stack);
		return stack;
	}

	/**
	 * Registers a new target stack for this command.
	 */
	private void addTargetStack(CommandStack stack) {
		if (targets == null) {
			targets = new Vector(1, 1);
		}
		targets.addElement(stack);
	}

	/**
	 * Removes a target stack from this command.
	 */
	private boolean removeTargetStack(CommandStack stack) {
		if (targets != null) {
			return targets.removeElement(stack);
		}
		return false;
	}

	/**
	 * Detaches a command stack from a command it is registered with.
	 * Called from CommandStack.popCommand().
	 */
	static boolean detachStack(MenuCommand cmd, CommandStack stack) {
		return cmd.removeTargetStack(stack);
	}

	/**
	 * Attaches a command stack to a command.
	 * Called from CommandStack.popCommand().
	 */
	static void attachStack(MenuCommand cmd, CommandStack stack) {
		cmd.addTargetStack(stack);
	}
}
