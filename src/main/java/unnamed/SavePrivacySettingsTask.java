/*
 * Background thread that finishes a privacy save needing server confirmation. It waits on the
 * session's loading flag, stops the spinner, then either discards the form's staged values with an
 * error or commits them and runs the callback. The server's answer arrives in the session's
 * selected array, which the form cleared before starting this task, and a non-empty array means
 * some settings were refused.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

final class SavePrivacySettingsTask extends SafeThread {
   private final PrivacySettingsForm owner;
   private final Spinner progress;
   private final Runnable onDone;

   SavePrivacySettingsTask(PrivacySettingsForm owner, String name, int priority, Spinner progress, Runnable onDone) {
      super(name, 1);
      this.owner = owner;
      this.progress = progress;
      this.onDone = onDone;
   }

   public final void execute() {
      // waits up to 30 seconds for the server's answer
      ChatSessionManager.getInstance().loading.waitFor(Boolean.TRUE, 30000L);
      this.progress.stop();
      this.owner.removeListener(this.progress);
      // Still false after the wait means no confirmation arrived, so staged edits are dropped and
      // an error alert is shown.
      if (!ChatSessionManager.getInstance().loading.getBoolean()) {
         AppUtils.logEntry(-955845315633891955L, new Object[0]);
         PrivacySettingsForm.discardChangesFor(this.owner);
         this.owner.repaint();
         Dialogs.showAlert(LangResources.getString(556), -2, AlertType.ERROR, this.owner);
      } else {
         String[] values = ChatSessionManager.getInstance().selected;
         AppUtils.logEntry(
            2300849237993712026L,
            new Object[]{
               new StringBuffer().append(PrivacySettingsForm.describeFor(this.owner)).toString(),
               new StringBuffer().append(values).toString()
            }
         );
         // selected holds name/value pairs, so only even indices are names. Names last, profile
         // and status map to the titles of rows 0 to 2; for example {"profile", v, "status", w}
         // yields titles 1 and 2 joined by a comma.
         if (values != null && values.length > 0) {
            String summary = "";

            for (int i = 0; i < values.length; i += 2) {
               if (values[i] != null) {
                  if (values[i].equals(PrivacySettingsForm.getValueNames()[0])) {
                     String partial = new StringBuffer().append(summary).append(PrivacySettingsForm.getTitles()[0]).toString();
                     summary = new StringBuffer().append(partial).append(i + 2 < values.length ? "," : "").toString();
                  } else if (values[i].equals(PrivacySettingsForm.getValueNames()[1])) {
                     String partial = new StringBuffer().append(summary).append(PrivacySettingsForm.getTitles()[1]).toString();
                     summary = new StringBuffer().append(partial).append(i + 2 < values.length ? "," : "").toString();
                  } else if (values[i].equals(PrivacySettingsForm.getValueNames()[2])) {
                     String partial = new StringBuffer().append(summary).append(PrivacySettingsForm.getTitles()[2]).toString();
                     summary = new StringBuffer().append(partial).append(i + 2 < values.length ? "," : "").toString();
                  }
               }
            }

            // Any reported entry rejects the whole batch, so every staged value is discarded, not
            // only the listed ones.
            PrivacySettingsForm.discardChangesFor(this.owner);
            this.owner.requestLayout();
            Dialogs.showAlert(
               new StringBuffer().append(LangResources.getString(557)).append(": ").append(summary).toString(),
               -2,
               AlertType.ERROR,
               this.owner
            );
         } else {
            // A null or empty reply counts as success, so staged values become saved.
            PrivacySettingsForm.commitChangesFor(this.owner);
            if (this.onDone != null) {
               this.onDone.run();
            }
         }
      }
   }
}
