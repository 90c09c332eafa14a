package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvedor.client.test.ContactListMidlet;

/**
 * The messages as the foreground shows them: the chat's message field takes a long text whole, Send to
 * forwards the older message tapped (also after a repaint of a part of the screen), a group's bubbles are headed by
 * their senders' names and the chats list shows a chat's last message; a voice note's chat follows its state behind the
 * recorder; Up marks the bubble above and keeps it in view.
 */
public class ChatMessagesTest {

    private static final String ME = "4915100000001@" + AppConstants.serverHost;
    private static final String FRIEND = "4915100000002@" + AppConstants.serverHost;
    private static final String MEMBER = "4915100000003@" + AppConstants.serverHost;
    private static final String GROUP = "4915100000002-1400000000@g.us";
    private static Graphics screen;
    private static Field midletField;
    private static Object savedMidlet;
    private static Field chatsField;

    @BeforeClass
    public static void phone() throws Exception {
        PhoneTestSetup.install();
        TestDevice.install();
        screen = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        midletField = ContactListMidlet.class.getDeclaredField("instance");
        midletField.setAccessible(true);
        savedMidlet = midletField.get(null);
        ContactListMidlet midlet = new ContactListMidlet(); // the running foreground, with no lcdui display
        midlet._display = new DisplayManager(null);
        midletField.set(null, midlet);
        ChatSessionManager app = ChatSessionManager.getInstance();
        app.ownJid = ME;
        app.getConfig().checkpoint(); // as start2 does before the caches are opened
        app.getConfig().finishSwap();
        CryptoUtil.setProvider(CryptoHelper.getInstance()); // as ChatSessionManager does at the start
        chatsField = ChatSessionManager.class.getDeclaredField("connection");
        chatsField.setAccessible(true);
        chatsField.set(app, new ChatStore(ME, app.getCache())); // the chats, as start2 makes them
        app.resolvePhoneName(FRIEND, true);
        app.resolvePhoneName(MEMBER, true);
    }

    @AfterClass
    public static void noForeground() throws Exception {
        midletField.set(null, savedMidlet);
        chatsField.set(ChatSessionManager.getInstance(), null);
    }

    private static Object field(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The chat on a 240 x 320 screen, painted as the display does. */
    private static ChatScreen chat(String jid, Message[] messages) throws Exception {
        ChatScreen chat = new ChatScreen(jid);
        chat.sizeChanged(240, 320);
        for (int i = 0; i < messages.length; i++) {
            chat.onMessageAdded(messages[i]);
        }
        paint(chat);
        return chat;
    }

    private static void paint(Screen s) throws Exception {
        Method paint = Screen.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(s, screen);
    }

    private static Message in(String jid, String participant, String id, String text) {
        Message m = new Message(new MessageKey(jid, false, id));
        m.participant = participant;
        m.setText(text);
        return m;
    }

    @Test
    public void aTwoHundredCharacterTextStaysWholeInTheMessageField() throws Exception {
        StringBuffer text = new StringBuffer();
        while (text.length() < 200) {
            text.append("word ");
        }
        TextInputField2 field = (TextInputField2) field(chat(FRIEND, new Message[0]), ChatScreen.class, "messageField");
        field.setText(text.toString(), true);
        assertEquals(text.toString(), field.editor.getContent());
    }

    @Test
    public void sendToForwardsTheOlderMessageTappedAfterAPartOfTheScreenWasRepainted() throws Exception {
        Message older = in(FRIEND, "", "f-1", "older");
        Message newer = new Message(new MessageKey(FRIEND, true, "f-2"));
        newer.setText("newer");
        ChatScreen chat = chat(FRIEND, new Message[] { older, newer });
        MessageItem bubble = ((BubbleGroup) ((Container) field(chat, ChatScreen.class, "content")).getChild(0))
                .getFirstBubble();
        screen.setClip(0, 0, 240, 20); // a repaint of the chat's top only (the contact's state)
        paint(chat);
        screen.setClip(0, 0, 240, 320);
        ((Container) field(chat, Screen.class, "layers")).handleEvent(bubble.getScreenX() + 2, bubble.getScreenY() + 2,
                2, new EventMask(3L)); // a tap
        chat.handleCommand((MenuCommand) field(chat, ChatScreen.class, "forwardCommand"), null);
        assertSame(older, field(ChatSessionManager.getInstance().getCurrentScreen(), ShareScreen.class, "message"));
    }

    @Test
    public void aChatShownWhileItsForwardedMessageIsAddedIsDrawnAtTheDisplaysSize() throws Exception {
        ChatScreen chat = new ChatScreen(MEMBER); // as Send to makes it, then sets it (the display shows it later)
        javax.microedition.lcdui.Displayable canvas = chat.createDisplayable();
        java.lang.reflect.Constructor made = javax.microedition.lcdui.Display.class.getDeclaredConstructor();
        made.setAccessible(true);
        javax.microedition.lcdui.Display display = (javax.microedition.lcdui.Display) made.newInstance();
        Field shownOn = javax.microedition.lcdui.Displayable.class.getDeclaredField("currentDisplay");
        shownOn.setAccessible(true);
        shownOn.set(canvas, display); // the display's thread has begun showing the chat...
        Message copy = new Message(MEMBER, "forwarded".getBytes(), null);
        chat.sendMessage(copy); // ...when the forward's thread adds the message
        Method show = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("showNotify",
                javax.microedition.lcdui.Display.class);
        show.setAccessible(true);
        show.invoke(canvas, display); // the display ends showing it
        assertEquals(canvas.getWidth(), ((Integer) field(chat, Screen.class, "viewWidth")).intValue());
    }

    @Test
    public void theBubbleTappedIsMarkedAsTheSelectedRow() throws Exception {
        ChatScreen chat = chat(FRIEND, new Message[] { in(FRIEND, "", "s-1", "a"), in(FRIEND, "", "s-2", "b") });
        MessageItem bubble = ((BubbleGroup) ((Container) field(chat, ChatScreen.class, "content")).getChild(0))
                .getFirstBubble();
        ((Container) field(chat, Screen.class, "layers")).handleEvent(bubble.getScreenX() + 2, bubble.getScreenY() + 2,
                2, new EventMask(3L)); // a tap on the older bubble
        javax.microedition.lcdui.Image shown = javax.microedition.lcdui.Image.createImage(240, 320);
        Method paint = Screen.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(chat, shown.getGraphics());
        int[] pixel = new int[1]; // the bubble's top right, beside its one-letter text
        shown.getRGB(pixel, 0, 1, bubble.getScreenX() + bubble.getWidth() - 2, bubble.getScreenY() + 1, 1, 1);
        assertEquals(0x2F7FC8, pixel[0] & 0xFFFFFF); // 565-active-gradient.png
    }

    @Test
    public void upMarksTheBubbleAboveAndKeepsItInView() throws Exception {
        Message[] messages = new Message[15];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = in(FRIEND, "", "u-" + i, "m" + i);
        }
        ChatScreen chat = chat(FRIEND, messages); // one bubble group, taller than the screen
        Container content = (Container) field(chat, ChatScreen.class, "content");
        BubbleGroup group = (BubbleGroup) content.getChild(0);
        for (int i = 1; i <= 4; i++) {
            chat.handleCommand(1); // Up
            MessageItem marked = (MessageItem) group.getChild(group.getChildCount() - i); // the i-th from the end
            assertTrue(marked.hasFocus());
            int top = group.getY() + marked.getY() - content.getScrollY();
            assertTrue("in view: " + top, top >= 0 && top + marked.getHeight() <= content.getHeight());
        }
    }

    @Test
    public void anOpenGroupChatsTitleShowsTheGroupsNewSubject() throws Exception {
        ChatSessionManager app = ChatSessionManager.getInstance();
        app.getConnection().createEntryWith(GROUP, null, null).info.displayName = "Trip";
        ChatScreen chat = chat(GROUP, new Message[0]);
        app.setScreen(chat);
        java.util.Vector subject = new java.util.Vector();
        subject.addElement(GROUP);
        subject.addElement("Holiday");
        app.dispatchPacket(EntryReader.stringListToBytes(subject), (byte) 53); // the background: the subject changed
        TitleBar title = (TitleBar) ((ScrollPane) field(field(chat, ChatScreen.class, "presence"), Widget.class,
                "manager")).getChild(0);
        assertEquals("Holiday", ((TextBlock) field(title, TitleBar.class, "title")).text);
    }

    @Test
    public void aVoiceNoteSentFromTheRecorderShowsItsNewStateInItsChat() throws Exception {
        ChatSessionManager app = ChatSessionManager.getInstance();
        ChatScreen chat = chat(FRIEND, new Message[0]);
        app.setScreen(chat);
        Message note = new Message(new MessageKey(FRIEND, true, "v-1"));
        note.mediaType = 2;
        chat.onMessageAdded(note);
        app.setScreen(new AmrRecorderScreen(chat)); // the recorder stays shown after Stop sent the note
        Message read = new Message(new MessageKey(FRIEND, true, "v-1"));
        read.mediaType = 2;
        read.status = 13;
        app.dispatchPacket(MessageCodec.messageToBytes(read), (byte) 11); // the background tells the note's new state
        assertTrue(Message.isRead(note.status));
    }

    @Test
    public void aGroupsBubblesAreHeadedByTheirSendersNames() throws Exception {
        ChatScreen chat = chat(GROUP, new Message[] { in(GROUP, FRIEND, "g-1", "hi"), in(GROUP, FRIEND, "g-2", "all"),
                in(GROUP, MEMBER, "g-3", "hello") });
        Container content = (Container) field(chat, ChatScreen.class, "content");
        assertEquals(2, content.getChildCount()); // one for each sender
        for (int i = 0; i < 2; i++) {
            BubbleHeader header = (BubbleHeader) ((BubbleGroup) content.getChild(i)).getChild(0);
            assertEquals(ChatSessionManager.getInstance().getDisplayName(i == 0 ? FRIEND : MEMBER),
                    ((LinkTextItem) field(header, BubbleHeader.class, "titleLabel")).getText());
        }
    }

    @Test
    public void theChatsListShowsAChatsLastMessage() throws Exception {
        ChatSessionManager app = ChatSessionManager.getInstance();
        Field pictures = ChatSessionManager.class.getDeclaredField("taskQueue");
        pictures.setAccessible(true);
        pictures.set(app, new TaskQueue()); // the row's photo is looked for, as start2 lets it
        try {
            app.getConnection().onMessage(in(FRIEND, "", "l-1", "see you at eight"));
            FileListItem row = new FileListItem(app.getConnection().getEntry(FRIEND), null);
            row.paint(screen, 0, 0, 240, 60, false);
            assertEquals("see you at eight", row.subtitleField.getText());
        } finally {
            pictures.set(app, null);
        }
    }
}
