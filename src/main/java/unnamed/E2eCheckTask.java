/*
 * Background thread that calls getCaps on every chat, which marks and stores chats whose members
 * all have bit 4096. It then clears the manager's checkThread so another check can start.
 */
package unnamed;

import java.util.Enumeration;

final class E2eCheckTask extends SafeThread {
    private final CapabilityManager owner;

    E2eCheckTask(CapabilityManager cm, String name, int dummy) {
        super(name, 2);
        this.owner = cm;
    }

    public final void execute() {
        // Iterate known chats, calling getCaps(...)
        Enumeration chats = MainController.getInstance().chatStore.entries();
        while (chats.hasMoreElements()) {
            ChatEntry ce = (ChatEntry) chats.nextElement();
            owner.getCaps(ce.jid);
        }

        CapabilityManager.clearCheckThread(owner, null);

    }
}
