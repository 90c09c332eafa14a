/*
 * Runs once per second on the countdown screen's timer. While seconds remain, it writes the
 * formatted value into the shared label, decrements the count, and requests a repaint and a
 * layout; at zero it sends a one-byte message of type 101 instead.
 */
package unnamed;

final class CountdownTask
extends SafeTimerTask
{
    private CodeCountdownScreen screen;
    private final CodeCountdownScreen codeCountdownScreen;
    
    public CountdownTask( CodeCountdownScreen outer, CodeCountdownScreen target ) {
        super( new StringBuffer().append( outer.getClass() ).append( " update countdown" ).toString(), Thread.MIN_PRIORITY );
        codeCountdownScreen = outer;
        screen = target;
    }
    
    public final void execute() {
        // At zero nothing is decremented, so each later tick sends again until the timer is
        // cancelled.
        if ( CodeCountdownScreen.getSecondsLeft( screen ) == 0 ) {
            ChatSessionManager.getInstance().sendBytes( new byte[ 1 ], (byte) 101 );
            return;
        }
        
        String countdown = CodeCountdownScreen.formatCountdownOf( codeCountdownScreen, CodeCountdownScreen.getSecondsLeft( screen ) );
        CodeCountdownScreen.getCountdownLabel().setText( countdown );
        
        CodeCountdownScreen.decrementSeconds( screen );
        screen.markDirty();
        screen.requestLayout();
    }
}
