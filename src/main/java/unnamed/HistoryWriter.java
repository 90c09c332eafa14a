package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the messages of a chat as lines of text ("date time - name: text")
 * into the file a chat history is exported to.
 */
final class HistoryWriter implements ChatConsumer {

    private final ChatHistoryFile file;
    private final DataOutputStream out;
    private boolean failed;

    public HistoryWriter(ChatHistoryFile file, DataOutputStream out) {
        this.file = file;
        this.out = out;
    }

    public final void consume(Message msg) {
        if (failed || msg.mediaType == 7) {
            return;
        }
        ChatSessionManager manager = ChatSessionManager.getInstance();
        String sender;
        if (msg.key.fromMe) {
            sender = manager.getDisplayName(manager.ownJid);
        } else if (ChatEntry.isGroupJid(msg.key.jid)) { // a group's message: its sender, the participant
            sender = manager.getDisplayName(msg.participant);
        } else {
            sender = manager.getDisplayName(msg.key.jid);
        }
        String text;
        if (msg.mediaType != 0) {
            text = msg.caption != null
                    ? ChatEntry.buildPreviewText(msg, 50) + ": " + msg.caption
                    : ChatEntry.buildPreviewText(msg, 50);
        } else {
            text = msg.dataFormat == 0 && msg.hasData() ? msg.getData() : "";
        }
        String line = new StringBuffer()
                .append(TimeFormatter2.formatDateTime(msg.timestamp))
                .append(" - ")
                .append(sender)
                .append(": ")
                .append(text)
                .append("\r\n")
                .toString();
        try {
            out.write(AppUtils.encodeUtf8(line, false));
        } catch (IOException e) {
            failed = true;
            AppUtils.logEntry(-6018356740417593519L, new Object[]{String.valueOf(file), e.toString()});
        }
    }
}
