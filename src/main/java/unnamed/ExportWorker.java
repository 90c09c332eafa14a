/*
 * Worker thread that writes each selected jid's history through ChatHistoryFile while showing an
 * ExportProgressScreen. When the run completes, it clears the selection and resets the count,
 * returns to the export screen, and shows an alert with the number exported.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

final class ExportWorker extends SafeThread {
    private final Vector chats;
    private final ChatExportScreen screen;

    ExportWorker(ChatExportScreen screen, String name, Vector chats) {
        super(name);
        this.screen = screen;
        this.chats = chats;
    }

    public final void execute() {
        boolean exported = false;
        int count = 0;
        try {
            long start = System.currentTimeMillis();
            ChatExportScreen.setExporting(this.screen, true);
            ExportProgressScreen progressScreen = new ExportProgressScreen(this.screen, this.screen, this.chats.size());
            ChatSessionManager.getInstance().setScreenInternal(progressScreen, true);
            for (int i = 0; i < this.chats.size(); ++i) {
                // After the exporting flag is cleared, the loop still runs to the end but skips
                // every remaining chat.
                if (!ChatExportScreen.isExporting(this.screen)) continue;
                String jid = (String)this.chats.elementAt(i);
                progressScreen.setStatus(ChatSessionManager.getInstance().resolveDisplayName(jid, true));
                ChatHistoryFile file = new ChatHistoryFile(jid);
                AppUtils.logEntry(-8409690978222936662L, new Object[]{new StringBuffer().append(AppUtils.maskJid(jid)).toString()});
                file.writeHistory();
                ++count;
                progressScreen.increment();
            }
            long end = System.currentTimeMillis();
            exported = true;
            // Keeps the progress screen up for at least about 2 s. A fast run sleeps the full 2000
            // ms, not just the remainder; for example, 500 ms of work gives about 2500 ms in
            // total.
            if (end - start < 2000L) {
                this.sleep(2000L);
            }
            ChatExportScreen.getModel(this.screen).selectAll(false);
            ChatExportScreen.resetSelectedCount(this.screen, 0);
            this.screen.updateCommands();
        }
        catch (Exception exception) {
        }
        finally {
            // This always runs, so the flag is cleared and the export screen is shown again even
            // after a failure.
            ChatExportScreen.setExporting(this.screen, false);
            ChatSessionManager.getInstance().setScreenInternal(this.screen, true);
            this.screen.requestLayout();
        }
        if (exported) {
            String title = LangResources.getString(744);
            String text = LangResources.getStringWith(746, new StringBuffer().append(count).toString(), title);
            Dialogs.showAlertWithButton(null, text, -2, AlertType.INFO, this.screen, LangResources.getString(81));
        }
    }
}
