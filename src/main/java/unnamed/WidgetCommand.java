/*
 * Wraps a MenuCommand for one owning Widget. It copies the label, long label, order and icon, and
 * combines the priority with PRIORITY_5 for a default or PRIORITY_6 otherwise. The listener is
 * looked up from the owner on each call.
 */
package unnamed;

final class WidgetCommand extends MenuCommand {
   public final MenuCommand baseCommand;
   private final Widget owner;

   public WidgetCommand(Widget owner, MenuCommand baseCommand, boolean useDeflaterPriority) {
      super(baseCommand.label, baseCommand.longLabel, useDeflaterPriority?MenuCommand.PRIORITY_5.combine(baseCommand.priority):MenuCommand.PRIORITY_6.combine(baseCommand.priority), baseCommand.order, baseCommand.icon);
      this.owner = owner;
      this.baseCommand = baseCommand;
   }

   public final CommandListener2 getListener2() {
      return Widget.getListenerOf(this.owner);
   }

   public final Widget getOwner() {
      return this.owner;
   }

   final MenuCommand getDelegate() {
      return this.baseCommand;
   }

   public final boolean isEnabled() {
      // Disabling either the wrapper or its base command disables the wrapper.
      return super.isEnabled() && this.baseCommand.isEnabled();
   }

   public final String toString() {
      return super.toString() + " (fld cmd of " + this.owner + ")";
   }
}
