/*
 * Timer task that calls resetComposing on the typing indicator it was created for, once the
 * timeout elapses.
 */
package unnamed;

final class TypingResetTask
extends SafeTimerTask
{
    private TypingIndicator owner;
    private final TypingIndicator indicator;
    
    public TypingResetTask( TypingIndicator outer, TypingIndicator target ) {
        super( new StringBuffer().append( outer.getClass() ).append( " reset Typing" ).toString(), Thread.MIN_PRIORITY );
        indicator = outer;
        owner = target;
    }
    
    public final void execute() {
        owner.resetComposing();
    }
}
