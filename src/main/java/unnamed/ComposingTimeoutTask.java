/*
 * Timer task that, when fired, empties a group's composing list, sends the resulting empty state
 * and drops the group's timer reference.
 */
package unnamed;

final class ComposingTimeoutTask extends SafeTimerTask {
    private GroupComposingState group;

    public ComposingTimeoutTask(GroupComposingState owner, GroupComposingState group) {
        super("group composing timeout", 2);
        this.group = group;
    }

    public final void execute() {
        group.clear();
        group.sendPending();
        GroupComposingState.clearTimer(group, null);
    }
}
