/*
 * Public mutable state for one chat; lastTime starts at -1, and the key stays null unless passed
 * in.
 */
package unnamed;

import java.util.Vector;

public final class ChatState {

    public Vector messages;

    public int count;

    public MessageKey jid = null;

    public long lastTime = -1;

    public long lastSeen;

    public boolean archived;

    public ChatState() {

    }

    public ChatState(MessageKey jid) {
        this.jid = jid;
    }
}
