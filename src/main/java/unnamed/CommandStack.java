package unnamed;

import java.util.Vector;

public final class CommandStack {
	private final Vector commands;
	private final Object key;

	/* Constructors */

	CommandStack(Object key, MenuCommand cmd) {
		commands = new Vector(2, 1);
		this.key = key;
		insertCommand(cmd);
	}

	/* Commands */

	/**
	 * Inserts a command while keeping the stack sorted.
	 */
	public final void insertCommand(MenuCommand cmd) {
		// The stack this command already holds under the same key; its remaining commands are
		// popped and merged in after this one.
		CommandStack stack = cmd.findTargetStack(key);

		// Commands are scanned from the top down, and each one is placed just above the first
		// entry it ranks higher than.
		for (; cmd != null; cmd = stack != null ? stack.popCommand() : null) {
			int n = commands.size();
			int i = n - 1;

			for (; i >= 0; --i) {
				MenuCommand c = commandAt(i);

				if (cmd.comparePriority(c) > 0) {
					break;
				}

				// A command already present above its slot is not inserted twice.
				if (cmd == c) {
					return;
				}
			}

			// A command that would land on top of a non-empty stack is only logged.
			if (i >= n - 1 && n != 0) {
				AppUtils.logEntry(-4762059793275779954L,
						new Object[]{String.valueOf(cmd), String.valueOf(commandAt(n - 1))});
			} else {
				// On an empty stack i is -1, so the command goes to index 0.
				commands.insertElementAt(cmd, i + 1);
			}
		}
	}

	/**
	 * Removes a command from the stack.
	 */
	public final boolean removeCommand(MenuCommand cmd) {
		return commands.removeElement(cmd);
	}

	private MenuCommand commandAt(int i) {
		// Gives a named failure instead of the Vector's own index error.
		if (i < 0
				|| i >= commands.size()) {
			throw new ArrayIndexOutOfBoundsException("cmd stack");
		}
		return (MenuCommand) commands.elementAt(i);
	}

	/**
	 * Removes the top-most command and returns the one below it.
	 */
	public final MenuCommand popCommand() {
		int i = commands.size() - 1;

		// Popping an empty stack is logged and yields null.
		if (i < 0) {
			AppUtils.logEntry(2932796043349608079L, new Object[0]);
			return null;
		}
		MenuCommand cmd = commandAt(i);

		// Detach top level & attach next level.
		MenuCommand.detachStack(cmd, this);
		commands.removeElementAt(i);

		// The stack held one command, so none is left to return.
		if (i <= 0) {
			return null;
		}
		cmd = commandAt(i - 1);
		// The new top is registered with this stack only when at least two entries remain.
		if (i > 1) {
			MenuCommand.attachStack(cmd, this);
		}
		return cmd;
	}

	/**
	 * Returns the key assigned to the command stack.
	 */
	static Object getKey(CommandStack stack) {
		return stack.key;
	}
}
