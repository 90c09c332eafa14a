/*
 * Counts down the seconds until a new code may be requested, and shows a message and a help link
 * chosen by a stored code. The constructor reads the stored values, builds the form and fills the
 * static message, help URL and countdown label. showNotify recomputes the remaining time and
 * starts a one-second CountdownTask, which reads and decrements secondsLeft and rewrites the
 * shared label; hideNotify cancels that timer. The label and timer are static, so each newly built
 * screen replaces the ones earlier instances used. onCode leaves for the startup flow on code 0 or
 * 3.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStoreException;

public final class CodeCountdownScreen
extends Screen
implements StatusListener4
{
    /**
     * Help opens helpUrl through the platform and close hides the application; handleCommand
     * matches both by identity.
     */
    private MenuCommand helpButton  = new MenuCommand( LangResources.getString( 121 ), MenuCommand.PRIORITY_8, 0 );
    private MenuCommand closeButton = new MenuCommand( LangResources.getString( 142 ), MenuCommand.PRIORITY_15, 0 );
    
    /**
     * Static and overwritten by each constructor, so they hold the latest screen's values.
     */
    private static String message;
    private static String helpUrl;
    private static Container contentForm;
    private static LinkTextItem countdownLabel;
    private static SafeTimer countdownTimer;
    /**
     * Whole seconds until the wait ends, clamped at 0 when computed; CountdownTask reads it and
     * decrements it once per tick.
     */
    private int secondsLeft;
    
    public CodeCountdownScreen() {
        try {
            // The long at key 67 is treated as milliseconds and the int at 65 as seconds:
            // 1,000,000,000 ms and 300 with a clock at 1,000,100 s give 1,000,300 − 1,000,100 =
            // 200 seconds, shown as 3:20.
            int serverTimestamp = PrivacyStore.getInt( 65 );
            int maxTries = PrivacyStore.getInt( 66 );
            long currentTimestamp = PrivacyStore.getLong( 67 );
            
            // Both lookups switch on the same stored value; codes outside 101–104 and 106 get the
            // default message and the help page 100.
            message = messageFor( maxTries );
            helpUrl = helpUrlFor( maxTries );
            
            // seconds remaining until a new code may be requested
            secondsLeft = Math.max( 0, ( int ) ( currentTimestamp / 1000 + serverTimestamp - System.currentTimeMillis() / 1000 ) );
        } catch (RecordStoreException e) {
            // On a store failure only a log entry is written: secondsLeft stays 0, and message and
            // helpUrl keep whatever earlier screens left in them.
            AppUtils.logEntry( -8267805858622483137L, new Object[ 0 ] );
        }
        
        contentForm = new Container( 26L, true );
        addComponent( contentForm );
        
        SectionHeader header = new SectionHeader( LangResources.getString( 615 ) );
        contentForm.add( header );
        
        LinkTextItem label;
        label = new LinkTextItem( message );
        label.setMargins( 0, 11, 0, 14 );
        contentForm.add( label );
        
        Separator separator;
        separator = new Separator( 12, 0xEFF0F1 );
        contentForm.add( separator );
        
        label = new LinkTextItem( LangResources.getString( 621 ) );
        label.setMargins( 0, 11, 0, 14 );
        contentForm.add( label );
        
        separator = new Separator( 12, 0xEFF0F1 );
        contentForm.add( separator );
        
        Font font = TextUtils2.largeBoldFont;
        // Shows the starting value at once; the timer's first tick, at delay 0, writes the same
        // value again before decrementing.
        countdownLabel = new LinkTextItem( formatCountdown( secondsLeft ), font );
        countdownLabel.setAnchor( 1 );
        contentForm.add( countdownLabel );
        
        addItem( helpButton );
        addItem( closeButton );
    }
    
    public final boolean handleCommand( MenuCommand command, Widget sender ) {
        // The base class sees every command first; its result is returned only for commands this
        // screen does not own, while help and close always report handled.
        boolean result = super.handleCommand( command, sender );
        
        if ( command == helpButton ) {
            try {
                // Any exception from the platform request is caught and logged, and the screen
                // stays open.
                ContactListMidlet.getInstance().platformRequest( helpUrl );
            } catch (Exception e) {
                AppUtils.logEntry( -3920776563390072096L, new Object[ 0 ] );
            }
        } else {
            if ( command != closeButton ) {
                return result;
            }
            ContactListMidlet.getInstance().hide();
        }
        
        return true;
    }
    
    /**
     * Stops the ticks while hidden; showNotify builds a fresh timer the next time the screen is
     * shown.
     */
    public final void hideNotify() {
        countdownTimer.cancel();
        countdownTimer = null;
        super.hideNotify();
    }
    
    public final void showNotify() {
        try {
            // Recomputes from the store rather than reusing secondsLeft, so time spent hidden is
            // counted; the formula is the same as in the constructor.
            int timestamp = PrivacyStore.getInt( 65 );
            long t2 = PrivacyStore.getLong( 67 );
            secondsLeft = Math.max( 0, ( int ) ( t2 / 1000 + timestamp - System.currentTimeMillis() / 1000 ) );
        } catch (RecordStoreException e) {
            AppUtils.logEntry( 8033619940718898075L, new Object[ 0 ] );
        }
        
        countdownTimer = new SafeTimer( new StringBuffer().append( getClass() ).append( " countdown" ).toString(), Thread.MIN_PRIORITY );
        
        CountdownTask task = new CountdownTask( this, this );
        // Runs first at once, then every 1000 ms at a fixed rate.
        countdownTimer.scheduleAtFixedRate( task, 0L, 1000L );
        
        super.showNotify();
    }
    
    private static String messageFor( int e ) {
        // The '+' prefix, primary number and credential are joined and formatted as one phone
        // number, which codes 101 and 103 insert into their message.
        String u = PhoneFormatter.format( new StringBuffer().append( '+' ).append( LicenseStore.getPrimaryNumber() ).append( LicenseStore.getPrimaryCredential() ).toString(), null, false );
        
        switch ( e ) {
            case 101:
                return LangResources.getStringWithArg( 617, u );
            case 102:
                return LangResources.getString( 618 );
            case 103:
                return LangResources.getStringWithArg( 619, u );
            case 104:
                return LangResources.getString( 620 );
            case 106:
                return LangResources.getString( 725 );
            default:
                return LangResources.getString( 616 );
        }
    }
    
    private static String helpUrlFor( int e ) {
        String language = DeviceInfo2.getLanguage();
        String locale  = DeviceInfo2.getLocale();
        
        String suffix;
        
        switch ( e ) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 106:
                // Codes 101–104 and 106 use their own page; any other value uses page 100.
                suffix = String.valueOf( e );
                break;
            default:
                suffix = "100";
                break;
        }
        
        // Without a language the path has no language segment. Language en, locale GB and code 102
        // end the path with en_GB/general/102; without a locale it ends with en/general/102.
        if ( language == null ) {
            return new StringBuffer( "https://www.messenger-support.example/faq/general/" ).append( suffix ).toString();
        }
        
        if ( locale != null ) {
            language = new StringBuffer().append( language ).append( "_" ).append( locale ).toString();
        }
        
        return new StringBuffer( "https://www.messenger-support.example/faq/" ).append( language ).append( "/general/" ).append( suffix ).toString();
    }
    
    /**
     * Negative input shows as 0:00. Minutes are zero-padded only when hours are shown, and seconds
     * always are: 59 gives 0:59, 125 gives 2:05 and 3725 gives 1:02:05.
     */
    private static String formatCountdown( int d ) {
        int seconds = d;
        if ( d < 0 ) {
            seconds = 0;
        }
        
        int s = seconds % 60;
        int m = seconds / 60 % 60;
        int h = seconds / 3600;
        String countdownText = "";
        
        if ( h > 0 ) {
            countdownText = new StringBuffer().append( countdownText ).append( h ).append( ":" ).toString();
        }
        
        if ( m > 0 && m < 10 && h > 0 ) {
            countdownText = new StringBuffer().append( countdownText ).append( "0" ).append( m ).append( ":" ).toString();
        } else {
            countdownText = new StringBuffer().append( countdownText ).append( m ).append( ":" ).toString();
        }
        
        if ( s < 10 ) {
            return new StringBuffer().append( countdownText ).append( "0" ).append( s ).toString();
        }
        
        return new StringBuffer().append( countdownText ).append( s ).toString();
    }
    
    /**
     * Codes 0 and 3 replace this screen with the startup screenflow; other codes are ignored.
     */
    public final void onCode( int code ) {
        if ( code == 0 || code == 3 ) {
            ChatSessionManager.getInstance().setScreen( ContactListMidlet.getInstance().startupScreenflow() );
        }
    }
    
    public final void onEventTime( String event, int position, long time ) {
    }
    
    public final void onTextEvent( String event, String values, int value ) {
    }
    
    /**
     * Static accessors for CountdownTask; formatCountdownOf does not read its screen argument.
     */
    static String formatCountdownOf( CodeCountdownScreen s, int seconds ) {
        return formatCountdown( seconds );
    }
    
    static int getSecondsLeft( CodeCountdownScreen s ) {
        return s.secondsLeft;
    }
    
    static LinkTextItem getCountdownLabel() {
        return countdownLabel;
    }
    
    /**
     * Post-decrement returns the value before subtracting one, so 5 returns 5 and leaves 4.
     */
    static int decrementSeconds( CodeCountdownScreen s ) {
        return s.secondsLeft--;
    }
}
