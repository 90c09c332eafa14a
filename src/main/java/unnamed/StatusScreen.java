/*
 * Lets the user view and change a status text. The constructor builds a balloon with the current
 * text, a hint, and a list whose rows are the preset strings in itemIds; the screen itself is the
 * list model and StatusItem paints each row. Picking a row, the change-number command, or text
 * typed into StatusSubmitTask all go through sendNumber, which encodes the text and sends it. A
 * spinner runs until report hides it and shows the result. Sends are refused while a spinner is up
 * or the login stage is not 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;

public final class StatusScreen
extends Screen
implements StatusListener, CommandListener2, ListModel
{
    public static final Font labelFont  = TextUtils2.plainFont;
    private static ImageSprite balloonIcon  = new ImageSprite( "/565-status-balloon.png", 27, 33, 15, 16 );
    private static ImageSprite gradientIcon = new ImageSprite( "/565-status-gradient.png", true );
    
    /**
     * Preset string ids, one per row; itemCount and the row indexes are checked against this
     * array.
     */
    public static final int[] itemIds =
    {
        444, 445,
        446, 447,
        448,
        449, 450,
        451, 452,
        453, 454
    };
    
    public static final int itemCount = itemIds.length;
    
    /**
     * Rows are taller on devices with gestures.
     */
    private static int rowHeight = Widget.hasGestures ? 46 : 40;
    /**
     * Not added to the menu; it reaches handleCommand only as the row command from getRowCommand.
     */
    private MenuCommand verifyButton;
    private MenuCommand retryButton;
    private MenuCommand sendCodeButton;
    private MenuCommand changeNumberButton;
    private ContactListView list;
    private final Screen parent;
    private Spinner progressDialog;
    private LinkTextItem phoneLabel;
    
    public StatusScreen(Screen parent) {
        verifyButton = new MenuCommand( LangResources.getString( 175 ), MenuCommand.PRIORITY_10, 1 );
        retryButton = new MenuCommand( LangResources.getString( 166 ), MenuCommand.PRIORITY_14, 1 );
        sendCodeButton = new MenuCommand( LangResources.getString( 111 ), MenuCommand.PRIORITY_12, 1 );
        changeNumberButton = new MenuCommand( LangResources.getString( 217 ), MenuCommand.PRIORITY_12, 2 );
        progressDialog = null;
        this.parent = parent;
        Container form = new Container(8L, true);
        addComponent(form);
        SectionHeader header = new SectionHeader(LangResources.getString(442));
        form.add(header);
        Container paper = new Container(4L, true);
        paper.setMargins2(19, 15, 13, 15);
        paper.setMargins(2, 8, 10, 7);
        paper.setBackgroundBorder(balloonIcon);
        // On gesture devices, tapping the balloon acts as the send-code command and opens the text
        // input.
        if (Widget.hasGestures) {
            paper.setDefaultCommand(sendCodeButton);
        }
        form.add(paper);
        // Shows the last stored status text on one line, cut with an ellipsis.
        phoneLabel = new LinkTextItem(LicenseStore.getLastMessage(), labelFont, 4605767);
        phoneLabel.setMaxLines(1);
        phoneLabel.setEllipsis(true);
        if (DeviceInfo2.isRtlLanguage()) {
            phoneLabel.setAnchor(10);
        }
        paper.add(phoneLabel);
        paper = new Container(4L, true);
        paper.setMargins2(5, 5, 8, 18);
        paper.setBackgroundBorder(gradientIcon);
        
        form.add(paper);
        LinkTextItem linkTextItem2 = new LinkTextItem(LangResources.getString(443), labelFont, 8027002, 4);
        if (DeviceInfo2.isRtlLanguage()) {
            linkTextItem2.setAnchor(24);
        }
        
        paper.add(linkTextItem2);
        
        list = new ContactListView(this);
        list.setBackgroundColor(-1);
        form.add(list);
        addItem(retryButton);
        addItem(sendCodeButton);
        addItem(changeNumberButton);
        if (!Widget.hasGestures) {
            setFocus2(list);
        }
        
        ChatSessionManager manager = ChatSessionManager.getInstance();
        
        // sendNumber sets needsRepaint, so a screen built while that flag is up starts with the
        // spinner showing.
        if (manager.needsRepaint) {
            showProgress();
        }
        
        requestLayout();
    }
    
    
    
    public final boolean handleCommand( MenuCommand command, Widget sender ) {
        boolean result = super.handleCommand( command, sender );
        ChatSessionManager.getInstance();
        
        if ( command == retryButton ) {
            // Drops any spinner and goes back to the screen passed to the constructor.
            hideProgress();
            returnToParent();
        } else if ( command == sendCodeButton ) {
            // The input screen opens only when no send is pending and the login stage allows it;
            // the command counts as handled either way.
            if ( progressDialog == null && checkNotBusy() ) {
                InputScreen screen = new StatusSubmitTask( this );
                ChatSessionManager.getInstance().setScreen( screen );
            }
            
            return true;
        } else if ( command == verifyButton ) {
            if ( progressDialog != null || !checkNotBusy() ) {
                return true;
            }
            
            int index = list.getSelectedIndex();
            
            // A selection outside 0 to itemCount − 1, such as a negative index, is ignored.
            if ( index < 0 || index >= itemCount ) {
                return true;
            }
            
            String phone;
            // The localized preset text itself is what gets sent.
            sendNumber( phone = LangResources.getString( itemIds[ index ] ) );
            showProgress();
        } else {
            if ( command != changeNumberButton ) {
                return result;
            }
            
            if ( progressDialog != null || !checkNotBusy() ) {
                return true;
            }
            
            String phone;
            // String 455 is sent the same way as a preset row.
            sendNumber( phone = LangResources.getString( 455 ) );
            showProgress();
        }
        
        return true;
    }
    
    private void validateAndSubmit( String phone ) {
        // Null, empty or blank input shows an alert; otherwise the text is sent, the spinner
        // starts and this screen is shown again.
        if ( phone == null || phone.trim().length() == 0 ) {
            Dialogs.showAlert( LangResources.getString( 456 ), 0, AlertType.ERROR, this );
            return;
        }
        
        sendNumber( phone );
        showProgress();
        ChatSessionManager.getInstance().setScreen( this );
    }
    
    /**
     * Logs the text, raises the manager's needsRepaint flag, then sends the UTF-8 bytes as type
     * 70; the outcome arrives through report.
     */
    private static void sendNumber( String number ) {
        AppUtils.logEntry( 1937980461821111670L, new Object[] { new StringBuffer().append( number ).toString() } );
        ChatSessionManager.getInstance().needsRepaint = true;
        
        byte bytes[] = AppUtils.encodeUtf8( number, false );
        ChatSessionManager.getInstance().sendBytes( bytes, (byte) 70 );
    }
    
    private void returnToParent() {
        ChatSessionManager.getInstance().setScreen( parent );
    }
    
    /**
     * On failure the error text appears in an alert; on success the balloon reloads from the
     * stored last text.
     */
    public final void report( boolean success, String error ) {
        hideProgress();
        
        if ( !success ) {
            Dialogs.showAlertWithTitle( LangResources.getString( 381 ), error, 0, AlertType.ERROR, this );
        } else {
            phoneLabel.setText( LicenseStore.getLastMessage() );
        }
        
        requestLayout();
    }
    
    public final int getRowHeight() {
        return rowHeight;
    }
    
    public final int getRowCount() {
        return itemCount;
    }
    
    public final Vector getItems( int offset, int count ) {
        Vector items = new Vector();
        
        // end is clamped to itemCount, so a request past the last row returns fewer items, and
        // none when offset is at or beyond it.
        for ( int end = Math.min( offset + count, itemCount ), i = offset; i < end; i++ ) {
            items.addElement( getItem( i ) );
        }
        
        return items;
    }
    
    /**
     * Builds a new renderer on each call; it keeps only the screen and the index.
     */
    public final ItemRenderer getItem( int offset ) {
        StatusItem item = new StatusItem( this, offset );
        return item;
    }
    
    public final MenuCommand getRowCommand( int offset ) {
        return verifyButton;
    }
    
    public final Vector getRowItems( int offset ) {
        return null;
    }
    
    public final boolean hasMore() {
        return false;
    }
    
    /**
     * Any login stage other than 0 shows an alert and blocks the action.
     */
    private boolean checkNotBusy() {
        ChatSessionManager manager = ChatSessionManager.getInstance();
        
        if ( manager.getLoginStage() != 0 ) {
            Dialogs.showAlert( LangResources.getString( 305 ), 0, AlertType.ERROR, this );
            return false;
        }
        
        return true;
    }
    
    /**
     * Synchronized and idempotent: a call while a spinner exists does nothing, so these methods
     * register at most one spinner.
     */
    private synchronized void showProgress() {
        if ( progressDialog == null ) {
            String message = LangResources.getString( 380 );
            progressDialog = new Spinner( this, message, true );
            
            addListener( progressDialog );
            progressDialog.start();
            requestLayout();
        }
    }
    
    /**
     * Stops, unregisters and clears the spinner; does nothing when none is showing.
     */
    private synchronized void hideProgress() {
        if ( progressDialog != null ) {
            progressDialog.stop();
            removeListener( progressDialog );
            progressDialog = null;
            requestLayout();
        }
    }
    
    /**
     * Lets StatusSubmitTask reach the private validation.
     */
    static void submitPhone( StatusScreen screen, String text ) {
        screen.validateAndSubmit( text );
    }
}
