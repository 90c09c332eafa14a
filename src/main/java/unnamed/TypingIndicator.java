/*
 * Shows a one-line status for a chat: a typing-style state in a one-to-one chat, or the state and
 * sender name in a group. setComposing stores the state and, for states 0 and 3, arms a 25-second
 * timer whose TypingResetTask calls resetComposing. layoutContent turns the state into text when
 * dirty, and paint fades that text in and scrolls it when it is too wide, asking for repaints
 * through requestEvent.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TypingIndicator extends Widget
{
    private static final Font labelFont = TextUtils2.smallPlainFont;
    private static int lineHeight = labelFont.getHeight();
    
    private boolean dirty = true;
    private int lastX = 0;
    private TextBlock text = null;
    /**
     * Time of the first paint after a change; 0 makes the next paint restart the fade and scroll
     * clock.
     */
    private long fadeStart = 0;
    /**
     * Only ever set to true here, so the fade-in shows only until it first completes or the state
     * changes while composing.
     */
    private boolean fadeDone = false;
    
    private boolean composing;
    private boolean groupMode;
    private String  jid;
    private int     state;
    private long    timestamp;    
    private SafeTimer resetTask;
    
    public TypingIndicator( boolean groupMode ) {
        super( 0L );
        this.groupMode = groupMode;
        resetComposing();
    }
    
    public final boolean resetComposing() {
        // Cancels first so a pending timeout cannot fire after the state is cleared.
        if ( resetTask != null ) {
            resetTask.cancel();
            resetTask = null;
        }
        
        // One-to-one mode clears the state and returns whether it was composing. Group mode
        // instead falls back to state 1 with no timestamp or name, which shows the default group
        // text, if any.
        if ( !groupMode ) {
            boolean changed = composing;
            
            dirty = ( dirty || changed );
            
            if ( composing ) {
                fadeDone = true;
            }
            
            composing = false;
            timestamp = -1L;
            return changed;
        }
        
        composing = false;
        return setComposing( 1, 0L, null );
    }
    
    public final boolean setComposing( int state, long timestamp, String jid ) {
        // A change is any difference in state, timestamp or name, or not composing before.
        boolean changed = ( this.state != state  ) ||
                          ( this.timestamp != timestamp ) ||
                          ( !composing ) ||
                          ( AppUtils.stringsDiffer( this.jid, jid ) );
        
        if ( resetTask != null ) {
            resetTask.cancel();
            resetTask = null;
        }
        
        dirty = ( dirty || changed );
        
        // A change while already composing skips the fade, so updated text appears at full
        // strength.
        if ( composing && dirty ) {
            fadeDone = true;
        }
        
        fadeStart = 0L;
        this.state = state;
        this.timestamp = timestamp;
        this.jid = jid;
        composing = true;
        
        // Only states 0 and 3 time out, after 25,000 ms with no further call; each call cancels
        // the previous timer.
        if ( state == 3 || state == 0 ) {
            resetTask = new SafeTimer( new StringBuffer().append( getClass() ).append( " composingTimeout" ).toString(), Thread.MIN_PRIORITY );
            
            TypingResetTask task = new TypingResetTask( this, this );
            resetTask.schedule( task, 25000L );
        }
        
        return changed;
    }
    
    public final boolean isDirty() {
        return dirty;
    }
    
    public final void layoutContent( int maxWidth, int maxHeight ) {
        // Rebuilds on a pending change, or when a positive timestamp meets a width different from
        // lastX; a rebuild caused only by width restarts the scroll clock.
        if ( dirty || ( timestamp > 0L && maxWidth != lastX ) ) {
            if ( !dirty ) {
                fadeStart = 0L;
            }
            
            dirty = false;
            
            String label = null;
            ChatSessionManager.getInstance();
            
            if ( composing ) {
                if ( !groupMode ) {
                    switch ( state ) {
                        case 0:
                            label = new StringBuffer().append( LangResources.getString( 378 ) ).append( AppConstants.ellipsis ).toString();
                            break;
                        case 1:
                            label = LangResources.getString( 310 );
                            break;
                        case 3:
                            label = new StringBuffer().append( LangResources.getString( 379 ) ).append( AppConstants.ellipsis ).toString();
                            break;
                        default:
                            // Other one-to-one states show the age of a positive timestamp, and
                            // otherwise no text.
                            if ( timestamp > 0L ) {
                                label = TimeFormatter.formatAge( timestamp, labelFont, 0 );
                            }
                            break;
                    }
                } else {
                    switch ( state ) {
                        case 0:
                            label = LangResources.getStringWithArg( 695, ChatSessionManager.getInstance().getDisplayName( jid ) );
                            break;
                        case 3:
                            label = LangResources.getStringWithArg( 696, ChatSessionManager.getInstance().getDisplayName( jid ) );
                            break;
                        default:
                            // Other group states show string 588, but only on gesture devices.
                            label = Widget.hasGestures ? LangResources.getString( 588 ) : null;
                            break;
                    }
                }
            }
            
            if ( label == null ) {
                text = null;
            } else if ( text == null || AppUtils.stringsDiffer( text.text, label ) ) {
                text = new TextBlock( label );
            }
        }
        
        int width = text != null ? text.getWidth( labelFont ) : 0;
        // Width is capped at maxWidth; with no text the widget takes no space.
        setSize( Math.min( maxWidth, width ), width > 0 ? lineHeight : 0 );
    }
    
    public final void paint( Graphics g, int x, int y, int width, int height ) {
        if ( text == null || width <= 0 || height <= 0 || !composing ) {
            return;
        }
        
        long now = System.currentTimeMillis();
        
        if ( fadeStart <= 0 ) {
            fadeStart = now;
            
            // With the fade already done, the clock starts 250 ms earlier, so the scroll delay
            // counts as if the fade had run.
            if ( fadeDone ) {
                fadeStart -= 250L;
            }
        }
        
        // fade in over 250 ms
        long t = now - fadeStart;
        int a = 255;
        
        if ( !fadeDone ) {
            if ( t >= 250L ) {
                fadeDone = true;
            } else {
                // Alpha grows linearly: 100 ms in gives 255 × 100 / 250 = 102. Repaints are
                // requested every 50 ms until 250 ms have passed.
                a = (int) ( ( 255L * t ) / 250L );
                requestEvent( 50L );
            }
        }
        
        g.setFont( labelFont );
        // The alpha goes into the top byte of the ARGB color, over the focused or unfocused color.
        DirectUtils.getDirectGraphics( g ).setARGBColor( ( a << 24 ) | ( hasFocus() ? 16777215 : 8554122 ) );
        
        int textWidth = text.getWidth( labelFont );
        int m = 0;
        int clipOffset = 0;
        int clipWidth = width;
        
        // after 1.5 s, text wider than the area scrolls and wraps around
        if ( ( t -= 1500L ) < 0L ) {
            if ( fadeDone ) {
                // During the 1.5 s delay a single event is requested for the moment the delay
                // ends.
                requestEvent( -t );
            }
        } else if ( textWidth > width ) {
            // Scrolls at 50 pixels per second. Example: text 300 wide in a 200-pixel area, 4000 ms
            // after the delay, gives m = 200; clipWidth shrinks by 100, and clipOffset is 200 −
            // 166 = 34, so a second copy fills the last 34 pixels.
            m = (int) ( ( t * 50L ) / 1000L );
            clipWidth -= Math.min( Math.max( m - ( textWidth - width ), 0 ), width );
            
            // Once clipOffset passes the width (here once m exceeds 366), the text is drawn
            // unscrolled and no further event is requested.
            if ( ( clipOffset = m - ( textWidth - width + ( width / 3 ) ) ) > width ) {
                m = 0;
                clipOffset = 0;
                clipWidth = width;
            } else {
                requestEvent( 50L );
            }
        }
        
        boolean scrolling      = m > 0;
        boolean showLeftEdge   = textWidth > width && clipWidth >= width;
        
        if ( !DeviceInfo2.isRtlLanguage() ) {
            TextUtils2.drawLabelWithEdges( g, text, -m, x, y, clipWidth, 28, 0, scrolling,        showLeftEdge );
        } else {
            // RTL draws from the right edge, with the scroll offset and the edge flags mirrored.
            TextUtils2.drawLabelWithEdges( g, text, m,   x + width, y, clipWidth, 28, 24, showLeftEdge, scrolling );
        }
        
        // The trailing copy enters from the opposite side to complete the wrap-around.
        if ( clipOffset > 0 ) {
            if ( !DeviceInfo2.isRtlLanguage() ) {
                TextUtils2.drawLabelWithEdges( g, text, 0,        x + width - clipOffset, y, clipOffset, 28, 0,  false, true );
            } else {
                TextUtils2.drawLabelWithEdges( g, text, 0, x + clipOffset, y, clipOffset, 28, 24, true,  false );
            }
        }
    }
}
