/*
 * Text input screen prefilled with the last stored status text. Submitting passes the text to the
 * owning StatusScreen for validation and sending, and a failure reported here appears as an error
 * alert.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

final class StatusSubmitTask
extends InputScreen
implements StatusListener
{
    private final StatusScreen owner;
    
    public StatusSubmitTask( StatusScreen screen ) {
        super( screen, LangResources.getString( 302 ), LicenseStore.getLastMessage() );
        owner = screen;
    }
    
    protected final void onSubmit( String text ) {
        StatusScreen.submitPhone( owner, text );
    }
    
    protected final int getInputConstraints() {
        return 140;
    }
    
    public final void report( boolean success, String message ) {
        if ( success ) {
            return;
        }
        
        String title = LangResources.getString( 381 );
        Dialogs.showAlertWithTitle( title, message, -2, AlertType.ERROR, this );
    }
}
