/*
 * Presents an LCDUI Command as a ComponentGroup built from its label, long label and priority and
 * the screen's mapping of its type. The static accessors read or swap the command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class CommandGroupItem extends ComponentGroup {
    private Command command;
    private final TextInputField2 screen;

    public CommandGroupItem(TextInputField2 screen, Command command) {
        super(command.getLabel(), command.getLongLabel(), screen.mapCommandType(command.getCommandType()), command.getPriority());
        this.screen = screen;
        this.command = command;
    }

    static Command getCommand(CommandGroupItem item) {
        return item.command;
    }

    static Command setCommand(CommandGroupItem item, Command command) {
        item.command = command;
        return command;
    }
}
