/*
 * Runnable that, when run, switches the session manager to the owner's command sink screen.
 */
package unnamed;

final class NotifyTask implements Runnable
{
    private final GroupChatScreen owner;

    NotifyTask(final GroupChatScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        ChatSessionManager.getInstance().setScreen(GroupChatScreen.getCommandSink(this.owner));
    }
}
