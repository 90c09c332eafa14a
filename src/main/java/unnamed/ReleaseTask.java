/*
 * Runnable that, when run, makes the owning GroupChatScreen the current screen again.
 */
package unnamed;

final class ReleaseTask implements Runnable
{
    private final GroupChatScreen owner;

    ReleaseTask(final GroupChatScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        ChatSessionManager.getInstance().setScreen(this.owner);
    }
}
