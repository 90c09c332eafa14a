package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.pim.Contact;

/**
 * The conversation with one contact, group or broadcast list: the newest
 * messages in bubbles (received ones on one side, own ones on the other)
 * and the field to write a message. The messages written here go to the
 * messaging service as outgoing messages; the messages that come in and the
 * new states of the own ones are shown as the service tells them, with the
 * contact's state (typing, online, last seen) under its name.
 */
public final class ChatScreen extends Screen implements ChatEventListener, StatusListener4, ShareListener {

    /** Whether the phone copies to the clipboard with com.nokia.mid.ui.Clipboard. */
    public static final boolean clipboardApi = AppUtils.classExists("com.nokia.mid.ui.Clipboard");
    /** Whether the phone copies to the clipboard with the s40 TextEditorUtils. */
    public static final boolean textEditorApi = AppUtils.classExists("com.nokia.mid.ui.s40.TextEditorUtils");

    /** The packet type of an outgoing message handed to the service. */
    private static final byte OUTGOING_MESSAGE = 11;
    /** The packet type of the user's chat state (as TypingPublisher sends it). */
    private static final byte CHAT_STATE = 4;
    /** The packet type of a chat's flags (as RecordMaintenance sends them). */
    private static final byte CHAT_FLAGS = 5;
    private static final int PAGE_SIZE = 20;

    /** If set, a message that arrives for another chat does not take the user away. */
    public boolean keepOpen;

    private final String jid;
    private final Container content;
    private final TextInputField2 messageField;
    private final MenuCommand sendCommand = new MenuCommand(LangResources.getString(167), MenuCommand.PRIORITY_10, 0);
    private final MenuCommand backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
    /** "Send to": forwards the message in focus, or the newest one, to another chat (ShareScreen). */
    private final MenuCommand forwardCommand = new MenuCommand(LangResources.getString(250), MenuCommand.PRIORITY_12, 0);
    private Message newest;
    /** Photo, Video: the phone's file picker (ShareHandler); Voice message: AmrRecorderScreen. */
    private final MenuCommand photoCommand = new MenuCommand(LangResources.getString(33), MenuCommand.PRIORITY_12, 1);
    private final MenuCommand videoCommand = new MenuCommand(LangResources.getString(36), MenuCommand.PRIORITY_12, 1);
    private final MenuCommand voiceCommand = new MenuCommand(LangResources.getString(342), MenuCommand.PRIORITY_12, 1);
    /** A received photo, video, voice note or document: fetched (packet 60) if it is not on the phone yet, else shown. */
    private final MenuCommand viewCommand = new MenuCommand(LangResources.getString(273), MenuCommand.PRIORITY_12, 1);
    /** Group info or broadcast list info (GroupChatScreen), in a group's or list's chat. */
    private final MenuCommand infoCommand;
    /** Exit, in a group's chat: the user leaves the group (packet 49 with the own jid, GroupRequests). */
    private final MenuCommand exitCommand = new MenuCommand(LangResources.getString(112), MenuCommand.PRIORITY_12, 2);
    /** Verify security code, in a contact's chat (SecurityCodeScreen). */
    private final MenuCommand securityCodeCommand = new MenuCommand(LangResources.getString(765), MenuCommand.PRIORITY_12, 2);
    private BubbleGroup lastGroup;
    private boolean lastFromMe;
    private boolean blocked;
    private boolean sendShown;
    /** A message was added: the next layout scrolls the conversation to its end. */
    private boolean toNewest;
    private final TypingIndicator presence;
    private final TitleBar title;
    /** The messages shown, by key: their state changes as the service tells it. */
    private final Hashtable shown = new Hashtable();

    public ChatScreen(String jid) {
        this.jid = jid;
        this.presence = new TypingIndicator(ChatEntry.isGroupJid(jid)); // in a group, the member who types by name
        // the contact's name and state on top, below them the messages over the field
        Container main = new Container(8L, true);
        addComponent(main);
        main.add(title = new TitleBar(FileListItem.name(jid)));
        main.add(presence);
        Container conversation = new Container(40L, true);
        main.add(conversation);
        this.messageField = new TextInputField2(this, null, 65536, 0, -1, 1, 1); // a text's limit, not the group subject's (setting 14)
        messageField.setMargins(8, 0, 5, 0);
        messageField.addListener(this);
        conversation.add(messageField);
        this.content = new Container(28L, true);
        conversation.add(content);
        setFocus2(messageField);
        addItem(backCommand);
        addItem(forwardCommand);
        addItem(photoCommand);
        addItem(videoCommand);
        addItem(voiceCommand);
        addItem(viewCommand);
        this.infoCommand = new MenuCommand(LangResources.getString(Message.isBroadcastJid(jid) ? 541 : 265), MenuCommand.PRIORITY_12, 1);
        if (ChatEntry.isGroupJid(jid) || Message.isBroadcastJid(jid)) {
            addItem(infoCommand);
        }
        if (ChatEntry.isGroupJid(jid)) {
            addItem(exitCommand);
        } else if (!Message.isBroadcastJid(jid)) {
            addItem(securityCodeCommand);
        }
        loadMessages();
        updateBlockedState();
        markRead();
        try {
            // in the chat, not typing: the service asks for the contact's presence
            ChatSessionManager.getInstance().sendBytes(
                    MessageCodec.pendingTaskToBytes(new PresenceRequest(jid, 1, (String) null)), CHAT_STATE);
        } catch (IOException e) {
            AppUtils.logEntry(-7325514127440187326L, new Object[]{jid, e.toString()});
        }
    }

    /** The chat is on screen: its unread messages are read (the service sends the read receipts). */
    private void markRead() {
        ChatEntry entry = ChatSessionManager.getInstance().getConnection().getEntry(jid);
        if (entry == null || !entry.isIncoming()) {
            return;
        }
        Message last = new Message(new MessageKey(jid, entry.fromMe, entry.remoteJid == null ? "" : entry.remoteJid));
        last.flags = entry.flags & ~0x80;
        entry.updateFlags(last.key, last.flags);
        try {
            ChatSessionManager.getInstance().sendBytes(MessageCodec.sessionToBytes(new ClassInfoStream(last)), CHAT_FLAGS);
        } catch (IOException e) {
            AppUtils.logEntry(-7325514127440187326L, new Object[]{jid, e.toString()});
        }
    }

    private void loadMessages() {
        ChatDatabase store = ChatSessionManager.getInstance().getStore();
        if (store == null) {
            return;
        }
        ChatState state = store.loadMessages(jid, null, PAGE_SIZE, true);
        if (state == null || state.messages == null) {
            return;
        }
        for (int i = 0; i < state.messages.size(); i++) {
            showMessage((Message) state.messages.elementAt(i));
        }
    }

    /** Adds the message at the end of the conversation. */
    private void showMessage(Message m) {
        boolean fromMe = m.key.fromMe;
        MessageItem item = new MessageItem(m);
        MessageItem last = lastGroup != null ? lastGroup.getLastBubble() : null;
        if (lastGroup == null || lastFromMe != fromMe || m.mediaType == 7
                || last != null && AppUtils.stringsDiffer(last.message.participant, m.participant)) {
            // in a group, each sender's bubbles under the sender's name
            lastGroup = ChatEntry.isGroupJid(jid) && !fromMe && m.mediaType != 7 ? new BubbleGroup(item, 1L)
                    : new BubbleGroup(m.mediaType == 7 ? 4L : (fromMe ? 2L : 1L));
            lastFromMe = fromMe;
            content.add(lastGroup);
        }
        lastGroup.initBubble(item);
        shown.put(m.key, m);
        newest = m;
        toNewest = true;
        requestLayout();
    }

    protected final void layoutChildren() {
        super.layoutChildren();
        if (toNewest) {
            toNewest = false;
            content.setScrollY(Math.max(content.getVirtualHeight() - content.getHeight(), 0));
        }
    }

    public final void onMessageAdded(Message msg) {
        if (jid.equals(msg.key.jid) && !shown.containsKey(msg.key)) {
            showMessage(msg);
            markRead();
        }
    }

    public final void onMessageUpdated(Message msg) {
        Message m = (Message) shown.get(msg.key);
        if (m == null) {
            onMessageAdded(msg);
        } else if (m != msg) {
            m.status = msg.status;
            requestLayout(); // its tick follows the new state
        }
    }

    public final void onEventTime(String contact, int kind, long time) {
        if (jid.equals(contact)) {
            presence.setComposing(kind, time, null);
            requestLayout();
        }
    }

    public final void onTextEvent(String contact, String text, int kind) {
        if (jid.equals(contact)) {
            presence.setComposing(kind, 0L, text);
            requestLayout();
        }
    }

    public final void onCode(int stage) {
    }

    public final void onMessageEvent(MessageKey key, int eventType) {
    }

    public final void setUnreadCount(MessageKey key, int unreadCount) {
    }

    public final void onChatOpened(String chatName) {
    }

    public final void onChatCleared(String chatName) {
    }

    public final void onChatEntryUpdated(ChatEntry entry) {
    }

    public final void onContactUpdated(String contact) {
    }

    public final void onGroupLeft(String group) {
    }

    public final void onSubjectChanged(String group) {
        if (jid.equals(group)) {
            title.setTitle(FileListItem.name(jid)); // the group's new subject
            requestLayout();
        }
    }

    public final void refreshAll() {
    }

    /** Typing in the message field tells the contact (TypingPublisher publishes it). */
    public void onSelect(TextInputField2 field, int events) {
        if (field == messageField && (events & 1) != 0) {
            TypingPublisher.getInstance().schedulePublish(jid, false);
        }
        super.onSelect(field, events);
    }

    /** Blocked contacts can not be written to: the send command goes away. */
    public final void updateBlockedState() {
        blocked = ChatSessionManager.getInstance().getRecentChats().contains(jid);
        if (blocked && sendShown) {
            removeItem(sendCommand);
            sendShown = false;
        } else if (!blocked && !sendShown) {
            addItem(sendCommand);
            sendShown = true;
        }
    }

    /** Back on screen: the blocked list may have changed (packet 29) while another screen was shown. */
    protected void showNotify() {
        updateBlockedState();
        super.showNotify();
    }

    /** Stops what only runs while the chat is on screen (the typing state). */
    public final void pause() {
        TypingPublisher.getInstance().stopTyping(jid);
    }

    public final boolean handleCommand(MenuCommand command, Widget source) {
        if (command == sendCommand) {
            String text = messageField.editor.getContent();
            if (text != null && text.trim().length() > 0) {
                sendMessage(new Message(jid, text, null));
                messageField.setText("", true);
            }
            return true;
        }
        if (command == forwardCommand) {
            Message m = focusedMessage();
            if (m != null) {
                Message stored = ChatSessionManager.getInstance().getStore().getMessage(m.key, false); // with its media
                ChatSessionManager.getInstance().setScreen(new ShareScreen(this, stored != null ? stored : m));
            }
            return true;
        }
        if (command == viewCommand) {
            Message m = focusedMessage();
            if (m != null && EncryptionPolicy.hasMedia(m)) {
                openMedia(m);
            }
            return true;
        }
        if (command == infoCommand) {
            ChatEntry entry = ChatSessionManager.getInstance().getConnection().getEntry(jid);
            if (entry != null) {
                ChatSessionManager.getInstance().setScreen(new GroupChatScreen(this, entry));
            }
            return true;
        }
        if (command == securityCodeCommand) {
            ChatSessionManager.getInstance().setScreen(new SecurityCodeScreen(jid, this));
            return true;
        }
        if (command == photoCommand || command == videoCommand) {
            ChatSessionManager.getInstance().getGroups().selectMedia(this, (byte) (command == photoCommand ? 1 : 3), messageField);
            return true;
        }
        if (command == voiceCommand) {
            ChatSessionManager.getInstance().setScreen(new AmrRecorderScreen(this));
            return true;
        }
        if (command == exitCommand) {
            try {
                ChatSessionManager.getInstance().sendBytes(MessageCodec.stringsWithPrefixToBytes(
                        new String[] { jid, ChatSessionManager.getInstance().ownJid }, (byte) 0), (byte) 49);
            } catch (IOException e) {
                AppUtils.logEntry(-7325514127440187326L, new Object[]{jid, e.toString()});
            }
            ChatSessionManager.getInstance().setScreen(ChatSessionManager.getInstance().ensureMainScreen());
            return true;
        }
        if (command == backCommand) {
            pause();
            ChatSessionManager.getInstance().setScreen(ChatSessionManager.getInstance().ensureMainScreen());
            return true;
        }
        return super.handleCommand(command, source);
    }

    /** The message in focus, or the newest one. */
    private Message focusedMessage() {
        Widget group = content.getFocused();
        Widget item = group instanceof Container ? ((Container) group).getFocused() : null;
        return item instanceof MessageItem ? ((MessageItem) item).message : newest;
    }

    private void openMedia(Message m) {
        Message stored = ChatSessionManager.getInstance().getStore().getMessage(m.key, false);
        MediaInfo media = stored != null ? (MediaInfo) stored.mediaInfo : null;
        String path = media != null ? media.localPath : null;
        if (path != null && AppUtils.getFileSizeQuiet(path) > 0) {
            if (m.mediaType == 1) {
                ChatSessionManager.getInstance().setScreen(new ImagePreviewScreen(this, path, true));
            } else if (m.mediaType == 2) {
                ChatSessionManager.getInstance().setScreen(new MediaPlayerScreen(this, path, m.caption, null, false));
            } else if (m.mediaType == 3) {
                ChatSessionManager.getInstance().setScreen(new PlayerForm(this, path, null, true));
            }
            return;
        }
        try {
            ChatSessionManager.getInstance().sendBytes(MessageCodec.messageToBytes(m), (byte) 60);
        } catch (IOException e) {
            AppUtils.logEntry(-7325514127440187326L, new Object[]{String.valueOf(m.key), e.toString()});
        }
    }

    /** Shows the message and hands it to the service to be stored and sent. */
    public final void sendMessage(Message m) {
        if (blocked) {
            Dialogs.showInfo(LangResources.getString(441), this);
            return;
        }
        showMessage(m);
        try {
            ChatSessionManager.getInstance().sendBytes(MessageCodec.messageToBytes(m), OUTGOING_MESSAGE);
        } catch (IOException e) {
            AppUtils.logEntry(-7325514127440187326L, new Object[]{String.valueOf(m.key), e.toString()});
        }
    }

    /** Sends a file of the phone (a voice note, for instance). */
    public final void sendMedia(byte mediaType, String mimeType, String caption, String path, long size) {
        Message m = new Message(jid, (byte[]) null, null);
        m.mediaType = mediaType;
        m.mimeType = mimeType;
        m.caption = caption != null && caption.length() != 0 ? caption : null;
        m.fileName = path;
        m.mediaSize = size;
        sendMessage(m);
    }

    /**
     * Sends (forwards) a file with its media data.
     *
     * @param forward the file comes from another message
     * @param fromOwner the file is one of our own
     * @param skipPreview no preview of the file is shown in the chat list
     */
    public final void sendMedia(MediaInfo media, String path, String mimeType, String caption,
                                boolean forward, boolean fromOwner, boolean skipPreview) {
        Message m = new Message(jid, (byte[]) null, null);
        m.mediaType = typeOfPath(path);
        m.mimeType = mimeType;
        m.caption = caption;
        m.fileName = path;
        m.mediaSize = AppUtils.getFileSizeQuiet(path);
        m.mediaInfo = media;
        m.forwarded = forward;
        m.fromOwner = fromOwner;
        m.skipPreview = skipPreview;
        sendMessage(m);
    }

    private static byte typeOfPath(String path) {
        String lower = path == null ? "" : path.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
            return 1;
        }
        if (lower.endsWith(".amr") || lower.endsWith(".aac") || lower.endsWith(".mp3")
                || lower.endsWith(".m4a") || lower.endsWith(".ogg")) {
            return 2;
        }
        if (lower.endsWith(".mp4") || lower.endsWith(".3gp")) {
            return 3;
        }
        return 9;
    }

    /** Sends a contact card: the name as text and the vCard. */
    public final void applyContact(String vcard, Contact contact) {
        String name = null;
        if (contact != null && contact.countValues(Contact.FORMATTED_NAME) > 0) {
            name = contact.getString(Contact.FORMATTED_NAME, 0);
        }
        Message m = new Message(jid, name != null ? name : "", null);
        m.mediaType = 4;
        m.caption = vcard;
        sendMessage(m);
    }

    /** The file picked for Photo or Video is sent, as ShareMediaTask sends shared files; the path comes fourth, as the first commit's screens take it. */
    public final void onSelected(byte type, String name, String mime, String path, long size) {
        path = AppUtils.toEscapedUrl(path);
        attachTransfer(type == 1 ? (TransferTask) new RequestTask(this, path, size) : new MediaDownloadTask(this, path, size, false));
    }

    /** Starts the transfer of a file chosen to be shared, into this chat. */
    public final void attachTransfer(TransferTask transfer) {
        if (transfer == null) {
            return;
        }
        transfer.prepare();
        transfer.submit();
    }
}
