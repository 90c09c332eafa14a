package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

public final class ChatHistoryFile {
    private String jid;
    private String basePath;
    private ChatDatabase store;
    private int fileIndex;

    public ChatHistoryFile(String jid) {
        this.fileIndex = 2;
        if (jid == null) return;
        this.jid = jid;
        this.store = ChatSessionManager.getInstance().getStore();
        String dirPath = historyRoot();
        FileConnection conn = null;
        try {
            conn = AppUtils.openFileConnection(dirPath, 3);
            if (!conn.exists()) conn.mkdir();
            String subdir = new StringBuffer()
                .append(dirPath)
                .append(TimeFormatter2.formatDateWithSeparator(System.currentTimeMillis(), true, '_'))
                .append('/')
                .toString();
            conn = AppUtils.openFileConnection(subdir, 3);
            if (!conn.exists()) conn.mkdir();
            ChatSessionManager manager = ChatSessionManager.getInstance();
            String displayName = manager.resolveDisplayName(this.jid, true);
            String safeName = AppUtils.sanitizeFileName(displayName);
            this.basePath = new StringBuffer().append(subdir).append(safeName).toString();
        } catch (IOException e) {
            AppUtils.logEntry(645393752317689255L, new Object[0]);
        } finally {
            AppUtils.closeConnection(conn);
        }
    }

    public final void writeHistory() {
        FileConnection conn = null;
        DataOutputStream out = null;
        String path = new StringBuffer().append(this.basePath).append(".txt").toString();
        try {
            conn = AppUtils.openFileConnection(path, 3);
            while (conn.exists()) {
                AppUtils.closeConnection(conn);
                conn = AppUtils.openFileConnection(
                    new StringBuffer().append(this.basePath).append("_").append(this.fileIndex).append(".txt").toString(),
                    3
                );
                this.fileIndex++;
            }
            conn.create();
            out = conn.openDataOutputStream();
            HistoryWriter writer = new HistoryWriter(this, out);
            this.store.readPairs(writer, this.jid);
        } catch (IOException e) {
            AppUtils.logEntry(-3729018729358301435L, new Object[]{new StringBuffer().append(AppUtils.maskJid(this.jid)).toString()});
        } finally {
            AppUtils.closeOutput(out);
            AppUtils.closeConnection(conn);
        }
    }

    private static String historyRoot() {
        return new StringBuffer()
            .append(AppUtils.getWhatsAppDirectory())
            .append(LangResources.getString(744))
            .append("/")
            .toString();
    }
}
