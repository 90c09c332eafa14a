/*
 * Runs after the user confirms the export. It shows a progress spinner, stores it on the screen
 * through setDialog, and starts the export with the jids currently selected in the model.
 */
package unnamed;

final class ExportCommandListener extends Action {
    private final ChatExportScreen screen;

    ExportCommandListener(ChatExportScreen screen, String name) {
        super(name);
        this.screen = screen;
    }

    public final void perform() {
        String message = LangResources.getString(742);
        Spinner dialog = new Spinner(this.screen, message, true);
        ChatExportScreen.setDialog(this.screen, dialog);
        this.screen.startExport(ChatExportScreen.getModel(this.screen).getSelectedKeys());
    }
}
