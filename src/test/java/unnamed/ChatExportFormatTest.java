package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.file.FileConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A chat export file holds one line per message, "date time - sender: text\r\n" in UTF-8, written by
 * the HistoryWriter that ChatHistoryFile.writeHistory hands the chat's messages to.
 */
public class ChatExportFormatTest {

    private static final String ME = "491510000001@" + AppConstants.serverHost;
    private static final String FRIEND = "491510000005@" + AppConstants.serverHost;
    private static final String GROUP = "491510000001-1400000000@g.us";
    private static final String MEMBER = "491510000006@" + AppConstants.serverHost;

    @BeforeClass
    public static void phone() {
        PhoneTestSetup.install();
        ChatSessionManager app = ChatSessionManager.getInstance();
        app.ownJid = ME;
        // numbers without a contact entry are shown as the number, as the chat screens have looked them up
        app.resolvePhoneName(FRIEND, true);
        app.resolvePhoneName(MEMBER, true);
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day, hour, minute, 0);
        return c.getTime().getTime();
    }

    private static Message text(String chat, boolean fromMe, String sender, String text, long when) {
        Message m = new Message(new MessageKey(chat, fromMe, "id" + when));
        m.participant = sender; // as a group's message comes in (MessageBuilder)
        m.setText(text);
        m.timestamp = when;
        return m;
    }

    /** Writes the messages through the export's writer into a JSR-75 file and reads the file back. */
    private static String export(Message[] messages) throws Exception {
        String path = "file:///e/export-" + System.nanoTime() + ".txt";
        FileConnection conn = AppUtils.openFileConnection(path, 3);
        conn.create();
        DataOutputStream out = conn.openDataOutputStream();
        HistoryWriter writer = new HistoryWriter(new ChatHistoryFile(null), out);
        for (int i = 0; i < messages.length; i++) writer.consume(messages[i]);
        out.close();
        conn.close();

        conn = AppUtils.openFileConnection(path, 1);
        InputStream in = conn.openInputStream();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) read.write(b);
        in.close();
        conn.close();
        return new String(read.toByteArray(), "UTF-8");
    }

    @Test
    public void eachMessageIsOneLineWithTimeSenderAndText() throws Exception {
        long t1 = at(2015, 3, 7, 9, 5);
        long t2 = at(2015, 3, 7, 21, 40);
        String file = export(new Message[] {
                text(FRIEND, false, null, "Grüße, wie geht's?", t1),
                text(FRIEND, true, null, "gut: danke", t2),
        });
        String friend = ChatEntry.getDisplayNumber(FRIEND);
        assertTrue(friend, friend.length() > 0);
        assertEquals(
                TimeFormatter2.formatDateTime(t1) + " - " + friend + ": Grüße, wie geht's?\r\n"
                + TimeFormatter2.formatDateTime(t2) + " - " + LangResources.getString(75) + ": gut: danke\r\n",
                file);
        assertTrue("the user is named, not numbered", file.indexOf(ChatEntry.getDisplayNumber(ME)) < 0);
        // the time part: a date with its year (the messages are old) and hour:minute
        assertTrue(file, file.matches("(?s)2015/\\d+/\\d+ 9:05 - .*\r\n2015/\\d+/\\d+ 21:40 - .*"));
    }

    @Test
    public void inAGroupTheAuthorIsTheSenderAndSystemEntriesAreLeftOut() throws Exception {
        long t = at(2015, 3, 7, 12, 0);
        Message system = text(GROUP, false, null, "changed the subject", t);
        system.mediaType = 7;
        Message photo = new Message(new MessageKey(GROUP, true, "p1"));
        photo.mediaType = 1;
        photo.caption = "am See";
        photo.timestamp = t;
        String file = export(new Message[] {
                text(GROUP, false, MEMBER, "hi all", t),
                system,
                photo,
        });
        String stamp = TimeFormatter2.formatDateTime(t);
        assertEquals(
                stamp + " - " + ChatEntry.getDisplayNumber(MEMBER) + ": hi all\r\n"
                + stamp + " - " + LangResources.getString(75) + ": " + ChatEntry.buildPreviewText(photo, 50)
                + ": am See\r\n",
                file);
    }

    /** The export files of the chat: Export chats writes them under the memory card's "Chat history" folder. */
    private static java.util.List exportFiles(final String name) throws Exception {
        java.util.List files = new java.util.ArrayList();
        java.nio.file.Files.walk(new java.io.File(PhoneTestSetup.install(), "e").toPath())
                .filter(p -> p.getFileName().toString().startsWith(name)).forEach(files::add);
        return files;
    }

    @Test
    public void exportingAStoredChatWritesEveryMessageToTheMemoryCard() throws Exception {
        String chat = "491510000007@" + AppConstants.serverHost;
        ChatSessionManager app = ChatSessionManager.getInstance();
        app.resolvePhoneName(chat, true);
        ChatDatabase store = app.getStore();
        StringBuffer expected = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            long when = at(2015, 3, 8, 10, i);
            Message m = text(chat, i % 2 == 0, null, "message " + i, when);
            assertTrue(store.putMessageAndWait(m, null, null));
            expected.append(TimeFormatter2.formatDateTime(when)).append(" - ")
                    .append(i % 2 == 0 ? LangResources.getString(75) : ChatEntry.getDisplayNumber(chat))
                    .append(": message ").append(i).append("\r\n");
        }
        String name = AppUtils.sanitizeFileName(app.resolveDisplayName(chat, true));
        assertEquals(0, exportFiles(name).size());

        new ChatHistoryFile(chat).writeHistory(); // as ExportWorker does for each chosen chat
        new ChatHistoryFile(chat).writeHistory(); // a second export does not overwrite the first
        java.util.List files = exportFiles(name);
        assertEquals(2, files.size());
        for (int i = 0; i < files.size(); i++) {
            assertEquals(expected.toString(), new String(java.nio.file.Files.readAllBytes((java.nio.file.Path) files.get(i)), "UTF-8"));
        }
    }
}
