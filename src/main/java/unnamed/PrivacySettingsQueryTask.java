/*
 * Background thread started by the settings form that logs and asks the chat session manager for a
 * refresh.
 */
package unnamed;

final class PrivacySettingsQueryTask extends SafeThread {
   private final PrivacySettingsForm owner;

   PrivacySettingsQueryTask(PrivacySettingsForm owner, String name, int priority) {
      super(name, 1);
      this.owner = owner;
   }

   public final void execute() {
      AppUtils.logEntry(4831896892584269867L, new Object[0]);
      ChatSessionManager.getInstance().sendRefresh();
   }
}
