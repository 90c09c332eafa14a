/*
 * Keeps menu commands in priority order and tells each registered listener about every insertion
 * and removal. Commands that share a delegate are listed once. The one that ranks first stays in
 * the list, and the others wait in its CommandStack for this group. Removing the listed one with
 * restore pops the next one back in. The mutating methods synchronize on the group around the
 * shared children vector.
 */
package unnamed;

import java.util.Vector;

public class ComponentGroup extends MenuCommand {
    final Vector children;
    private final Vector listeners;

    public ComponentGroup(String label, Priority priority, int type) {
        super(label, priority, type);
        this.children = new Vector(0);
        this.listeners = new Vector(1, 1);
    }

    public ComponentGroup(String label, Priority priority, int type, ImageSprite image) {
        super(label, null, priority, type, image);
        this.children = new Vector(0);
        this.listeners = new Vector(1, 1);
    }

    public ComponentGroup(String label, String longLabel, Priority priority, int type) {
        super(label, longLabel, priority, type);
        this.children = new Vector(0);
        this.listeners = new Vector(1, 1);
    }

    /**
     * Registers the listener once, but replays every current child to it on each call, so a
     * repeated call repeats the onItemAdded notifications.
     */
    public final void addListener(ComponentListener listener, boolean flag) {
        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
        int count = this.children.size();
        for (int i = 0; i < count; ++i) {
            listener.onItemAdded((MenuCommand)this.children.elementAt(i));
        }
    }

    /**
     * Returns the command that ends up listed: either the argument, or the listed child that took
     * it into its stack. A null argument gives null.
     */
    public final synchronized MenuCommand addItem(MenuCommand command, boolean replace) {
        if (command == null) {
            return null;
        }
        MenuCommand commandDelegate = command.getDelegate();
        int index = this.children.size();
        for (int i = 0; i < this.children.size(); ++i) {
            MenuCommand childCommand = (MenuCommand)this.children.elementAt(i);
            int priority = command.comparePriority(childCommand);
            // The insertion point is the first child the new command outranks, or ties with when
            // replace is set. If there is none, it stays at the end.
            if (index == this.children.size() && (priority > 0 || replace && priority == 0)) {
                index = i;
            }
            if (command == childCommand) {
                return command;
            }
            if (commandDelegate == childCommand.getDelegate()) {
                // No insertion point was found before the same-delegate child, so that child ranks
                // ahead and the new command goes under it in its stack.
                if (index == this.children.size()) {
                    childCommand.obtainTargetStack(this).insertCommand(command);
                    return childCommand;
                }
                // Otherwise the new command ranks ahead, so the old child is removed and stacked
                // under it. Stepping i back keeps the next element from being skipped.
                command.obtainTargetStack(this).insertCommand(this.removeAt(i--));
            }
        }
        this.insertItem(command, index);
        return command;
    }

    private synchronized void insertItem(MenuCommand command, int index) {
        this.children.insertElementAt(command, index);
        int count = this.listeners.size();
        for (int i = 0; i < count; ++i) {
            ((ComponentListener)this.listeners.elementAt(i)).onItemAdded(command);
        }
    }

    public final MenuCommand removeItem(MenuCommand command) {
        return this.detachItem(command, true);
    }

    /**
     * Returns the re-added replacement when one is popped, or the argument when it was taken out
     * of the list or out of a stack. Returns null when the argument is null or matches nothing.
     */
    final synchronized MenuCommand detachItem(MenuCommand command, boolean restore) {
        if (command == null) {
            return null;
        }
        MenuCommand commandDelegate = command.getDelegate();
        for (int i = 0; i < this.children.size(); ++i) {
            MenuCommand childCommand = (MenuCommand)this.children.elementAt(i);
            if (command == childCommand) {
                this.removeAt(i);
                MenuCommand replacement = null;
                CommandStack commandStack;
                if (restore && (commandStack = childCommand.findTargetStack(this)) != null) {
                    replacement = commandStack.popCommand();
                }
                if (replacement != null) {
                    this.addItem(replacement, false);
                    return replacement;
                }
                return command;
            }
            // The command is not listed itself but shares a delegate with a listed child, so it
            // can only be in that child's stack.
            if (commandDelegate == childCommand.getDelegate()) {
                CommandStack commandStack;
                if ((commandStack = childCommand.findTargetStack(this)) != null) {
                    commandStack.removeCommand(command);
                }
                return command;
            }
        }
        return null;
    }

    private synchronized MenuCommand removeAt(int index) {
        MenuCommand command = (MenuCommand)this.children.elementAt(index);
        this.children.removeElementAt(index);
        int count = this.listeners.size();
        for (int i = 0; i < count; ++i) {
            ((ComponentListener)this.listeners.elementAt(i)).onItemRemoved(command);
        }
        return command;
    }

    public final int indexOf(MenuCommand command) {
        return this.children.indexOf(command);
    }

    public final MenuCommand getItem(int i) {
        return (MenuCommand)this.children.elementAt(i);
    }

    public final int size() {
        return this.children.size();
    }
}
