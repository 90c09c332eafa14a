/*
 * Runs as a full-screen canvas that hosts a stack of layers holding a root pane, an optional
 * keyboard panel and a popup, and routes key, pointer and command events into them. Layout is
 * deferred: requestLayout marks the screen dirty and repaints, and paint lays out before drawing,
 * under the same popup lock that showPopup and dismissPopup hold. Delayed widget repaints go
 * through a scheduler that is created lazily while the screen is shown and discarded when it is
 * hidden. Touch events go to a handler chosen from platform flags at construction.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.VirtualKeyboard;
import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.Graphics;

public class Screen extends ScreenBase implements CommandListener2, SelectionListener {
	protected final Host rootPane;
	protected final Container layers;
	protected KeyboardPanel keyboardPanel;
	protected final GestureHandler touchHandler;
	/**
	 * Guards only the lazy creation of the repaint scheduler.
	 */
	private final Object layoutLock;
	public static final double DEFAULT_TILT = Math.toRadians(20.0D);

	private final long createdAt = System.currentTimeMillis();

	/**
	 * Holds TRUE for the duration of each paint call.
	 */
	public final Mailbox paintingFlag = new Mailbox(Boolean.FALSE);
	
	/**
	 * Shared by all screens: set by the first sizeChanged with nonzero dimensions and never
	 * cleared.
	 */
	private static boolean sizeKnown = false;

	private int unusedCounter;
	private CommandListener2 listener;

    public Screen() {
        this(0xEFF0F1);
    }

    /**
     * The root pane becomes the layers' first child and their focus group. The touch handler is
     * the keyboard-aware variant only when both gestures and the one-key back are available, and
     * it is null without gestures.
     */
    public Screen(int argb) {
        layers = new Container(40L, true);
        keyboardPanel = null;
        popup = null;
        layoutLock = new Object();
        unusedCounter = 0;
        maxHeight = 0;
        bottomInset = 0;
        needsRepaint = false;
        hidden = true;
        listener = null;
        repaintScheduler = null;
        setBackgroundColor(argb);
        setFullScreenMode(true);
        PlatformDetector.isAshaNotGenM17();
        rootPane = new Host(usesFullScreen());
        layers.setScreen(this);
        rootPane.setListener(this);
        layers.setFocusGroup(rootPane);
        layers.add(rootPane);
        if(Widget.hasGestures)
        	if(Widget.hasOneKeyBack)
        		touchHandler = createKeyboardHandler();
        	else
        		touchHandler = new GestureHandler(this);
        else
        	touchHandler = null;
    }

    protected boolean usesFullScreen() {
        return false;
    }

    public boolean acceptsInput() {
        return true;
    }

    private int viewWidth;
    private int viewHeight;

    public final CacheOwner ensureCanvas() {
        CacheOwner screen;
        if ((screen = menu) == null)
            this.menu = screen = new CacheOwner(this);
        return screen;
    }

    /**
     * Creates the keyboard panel at most once, and only when the one-key back is available,
     * inserting it at index 0 of the layers.
     */
    public final void showKeyboard(MenuCommand item) {
        if (keyboardPanel != null)
            return;
        if (Widget.hasOneKeyBack) {
            this.keyboardPanel = new KeyboardPanel();
            keyboardPanel.items.addItem(item);
            layers.insert(keyboardPanel, 0);
        }
    }

    public final boolean isKeyboardShown() {
        return keyboardPanel != null;
    }

    public final boolean isKeyboardVisible() {
        return keyboardPanel != null
                && keyboardPanel.isShown()
                && keyboardPanel.getHeight() != 0;
    }

    /**
     * Sizes the keyboard panel to the reported virtual keyboard height. When the keyboard reports
     * 0, or querying it throws, the stored bottom inset is used as a bottom margin instead.
     */
    public final boolean adjustForKeyboard(TextInputField2 field) {
        if (keyboardPanel == null)
            return false;
        int height = 0;
        if (Widget.hasOneKeyBack)
            try {
                if (VirtualKeyboard.isVisible())
                    height = VirtualKeyboard.getHeight();
            } catch (Throwable throwable) {
            }
        keyboardPanel.setAnchor(-1);
        if (height > 0)
            keyboardPanel.setKeyboardHeight(height);
        else
            keyboardPanel.setBottomMargin(bottomInset);
        if (Widget.hasOneKeyBack) {
            // With no visible virtual keyboard, the handler's showNotify is driven directly with
            // height 0.
            if (!VirtualKeyboard.isVisible() && touchHandler instanceof KeyboardAwareCanvas)
                ((KeyboardAwareCanvas) touchHandler).showNotify(0);
            if (field != null && !field.isTraversable())
                field.detach();
        }
        return true;
    }

    /**
     * With a field and no visible virtual keyboard, the panel is collapsed and focus moves to the
     * field, returning early if that happens or if the field's editor takes focus. Otherwise the
     * panel is hidden and the handler gets hideNotify(0).
     */
    public boolean dismissKeyboard(TextInputField2 field) {
        if (keyboardPanel == null)
            return false;
        if (field != null && Widget.hasOneKeyBack && !VirtualKeyboard.isVisible()) {
            keyboardPanel.collapse();
            if (!field.hasFocus()) {
                setFocus2(field);
                return true;
            }
            if (field.focusEditor())
                return true;
        }
        keyboardPanel.hide();
        if (Widget.hasOneKeyBack && !VirtualKeyboard.isVisible() && touchHandler instanceof KeyboardAwareCanvas)
            ((KeyboardAwareCanvas) touchHandler).hideNotify(0);
        return true;
    }

    public final int getKeyboardSelection() {
        if (keyboardPanel == null)
            return -1;
        return keyboardPanel.items.getSelectedIndex();
    }

    public final void addComponent(Widget component) {
        layers.add(component);
    }

    public final void removeComponent(Widget component) {
        layers.removeChild(component);
    }

    public final void addListener(CommandTarget listener) {
        layers.addOverlay(listener);
    }

    public final void removeListener(CommandTarget listener) {
        layers.removeOverlay(listener);
    }

    /**
     * A null component clears focus only when something is focused. Otherwise the method walks
     * down the focused chain from the layers while each focused child really has focus. If the
     * walk does not end on the component, each ancestor container is pointed at the next step
     * toward the component, and the component is then focused.
     */
    public final void setFocus2(Widget component) {
    	if (component == null && layers.getFocused() != null) {
    		layers.setFocusedChild(null);
    		refocus();
    		
    		return;
    	}
    	
    	Widget widget;
    	for(widget = layers; widget != component; ) {
    		if (!(widget instanceof Container))
    			break;
    		
    		Widget focused = ((Container)widget).getFocused();
    		if(focused == null || !focused.hasFocus())
    			break;
    		
    		widget = focused;
    	}
    	
        if(widget != component && component != null) {
            Widget widget1 = component;
            for (Widget widget2 = component; (widget2 = widget2.getManager()) != null; widget2 = widget2) {
            	if (widget2 instanceof Container)
            		((Container)widget2).setFocusedChild(component);
            	
                component = widget2;
            }

            focusComponent(widget1);
        }
    }

    /**
     * If the layers do not consume the key, a 0 key is sent to them; focus state is refreshed
     * either way and the first result is returned.
     */
    public boolean handleCommand(int key) {
        boolean pressed;
        if (!(pressed = layers.handleKey(key)))
            layers.handleKey(0);
        refocus();
        return pressed;
    }

    public final void setScreenItem(MenuCommand item, boolean ifNeeded) {
        rootPane.addItem(item, ifNeeded);
    }

    public final void addItem(MenuCommand item) {
        rootPane.addCommand(item);
    }

    public final void removeItem(MenuCommand item) {
        rootPane.removeCommand(item);
    }

    /**
     * Registering the screen as its own listener would make handleCommand call itself without end.
     */
    public final void setListener(CommandListener2 listener1) {
       if (listener1 == this)
            return;
       this.listener = listener1;
    }

    public final void setBackgroundColor(int color) {
        layers.setBackgroundColor(color);
    }

    private TooltipVertical popup = null;
    private final Object popupLock = new Object();

    public final Object getPopupLock() {
        return popupLock;
    }

    /**
     * Replaces any current popup. The tail length is the distance plus the root pane height plus
     * 2, so 10 with a 30-pixel root pane gives 42. The popup is laid out against the last size
     * passed to sizeChanged.
     */
    public final void showPopup(String message, int distance, boolean flag, int i1, int j1) {
        synchronized (popupLock) {
            dismissPopup();
            int tailLength = distance + (rootPane.getHeight() + 2);
            popup = new TooltipVertical(message, tailLength, flag, i1, j1);
            popup.layoutOverlay(viewWidth, viewHeight);
            addListener(popup);
            popup.body.setScreen(this);
            popup.body.repaint();
        }
    }

    private void dismissPopup() {
        synchronized (popupLock) {
            if (popup != null) {
                removeListener(popup);
                popup.body.repaint();
                popup = null;
            }
        }
    }

    /**
     * The root pane or an options list only toggles the layers' shown state and repaints itself;
     * any other widget triggers a refocus with relayout.
     */
    private void focusComponent(Widget component) {
        if (component instanceof Host || component instanceof OptionsList) {
            if (rootPane.isActive())
                layers.onShow();
            else
                layers.onHide();
            component.repaint();
            return;
        } else {
            refocus();
            return;
        }
    }

    protected void refocus() {
        if (rootPane.isActive())
            layers.onShow();
        else
            layers.onHide();
        requestLayout();
    }

    /** True for a screen that takes double taps (otherwise handled as single taps). */
    protected boolean isDoubleTapEnabled() {
        return false;
    }

    protected boolean allowsBack() {
        return false;
    }

    private static void flashLights() {
        AppUtils.logEntry(-3399627479227424003L, new Object[0]);
        try {
            DeviceControl.setLights(0, 0);
        } catch (Throwable e) {
        	AppUtils.logEntry(3109506752983407090L, new Object[] { e });
        }
    }

    protected final void handleUncaughtException(Throwable e) {
        LicenseStore.reportException(true,
                new StringBuffer("uncaught UI exception in [").append(toString().replace(']', '}')).append(']')
                .toString(), e);
    }

    /**
     * Group commands and the root pane's exit command return focus to the root pane. With
     * gestures, exiting from another widget detaches that widget first. The result comes from the
     * listener, or is false when none is set.
     */
    public boolean handleCommand(MenuCommand item, Widget source) {
        if (item instanceof ComponentGroup || item == rootPane.exitCommand)
            focusComponent(rootPane);
        if (Widget.hasGestures && item == rootPane.exitCommand && source != null && source != rootPane) {
            source.detach();
            focusComponent(source);
        }
        if (listener != null)
            return listener.handleCommand(item, source);
        else
            return false;
    }

    protected void keyPressed(int keyCode) {
        dismissPopup();
        if (!handleKey(keyCode, 1))
            super.keyPressed(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        if (!handleKey(keyCode, 2))
            super.keyRepeated(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        if (handleKey(keyCode, 3))
            return;
        super.keyReleased(keyCode);
    }

    /**
     * The root pane gets the first chance at every press (1), repeat (2) and release (3). If it
     * consumes -55 or 42 while active, flashLights runs and its keys are reset. Soft keys are
     * tried only on press and repeat.
     */
    protected boolean handleKey(int keyCode, int keyData) {
        if (rootPane.handleKeyEvent(keyCode, keyData)) {
            if (rootPane.isActive() && (keyCode == -55 || keyCode == 42)) {
                flashLights();
                rootPane.resetKeys();
            }
            return true;
        }
        if (keyData == 1 || keyData == 2) {
            if (handleSoftKey(keyCode))
                return true;
        }
        return false;
    }
    
    /**
     * Maps key codes -1, -2, -4 and -3 to layer commands 1, 6, 5 and 2; any other code is reported
     * as unhandled.
     */
    protected boolean handleSoftKey(int keyCode) {
        boolean handled = true;
        switch (keyCode) {
        case -1:
            handleCommand(1);
            break;
        case -2:
            handleCommand(6);
            break;
        case -4:
            handleCommand(5);
            break;
        case -3:
            handleCommand(2);
        	break;
        default:
            handled = false;
            break;
        }
        return handled;
    }

    /**
     * index is a bit mask. The 1 bit dismisses the popup. The 0x302 bits, or the 1 bit with a
     * field needing relayout, request layout. Bits 8, 4, 0x10 and 0x20 replay key presses -2, -1,
     * -3 and -4 through keyPressed, in that order.
     */
    public void onSelect(TextInputField2 textField, int index) {
        if((index & 1) != 0)
            dismissPopup();
        if((index & 0x302) != 0 || (index & 1) != 0 && textField.needsRelayout())
            requestLayout();
        if((index & 8) != 0)
            keyPressed(-2);
        if((index & 4) != 0)
            keyPressed(-1);
        if((index & 0x10) != 0)
            keyPressed(-3);
        if((index & 0x20) != 0)
            keyPressed(-4);
    }

    protected final void pointerPressed(int clientX, int clientY) {
    	dismissPopup();
        if (touchHandler != null)
        	touchHandler.pointerPressed(clientX, clientY);
    }

    protected void pointerDragged(int clientX, int clientY) {
        if (touchHandler != null)
        	touchHandler.pointerDragged(clientX, clientY);
    }

    protected final void pointerReleased(int clientX, int clientY) {
        if (touchHandler != null)
        	touchHandler.pointerReleased(clientX, clientY);
    }
    
    protected KeyboardAwareCanvas createKeyboardHandler() {
    	return new KeyboardAwareCanvas(this);
    }
    
    protected final void configureHandler(Container context, Widget selectedImage, Container focusedItem, Widget horizMargin, int primaryMask, boolean alignment) {
    	if (touchHandler instanceof KeyboardLayoutCanvas) {
            KeyboardLayoutCanvas canvas = (KeyboardLayoutCanvas)touchHandler;
            canvas.beforeList = context;
            canvas.beforeFocus = selectedImage;
            canvas.afterList = focusedItem;
            canvas.afterFocus = horizMargin;
            canvas.keyboardThreshold = primaryMask;
            canvas.restoreFocus = alignment;
        }
    }

    /**
     * Zero means the view height is not capped; KeyboardLayoutCanvas also reads this field.
     */
    private int maxHeight;
	private int bottomInset;
    
    /**
     * A positive max height below the given height caps the view: 240 with a max of 200 gives 200.
     */
    protected void sizeChanged(int width, int height) {
        if(!sizeKnown && width != 0 && height != 0) {
            screenWidth = width;
            screenHeight = height;
            sizeKnown = true;
        }
        this.viewWidth = width;
        if(maxHeight > 0 && maxHeight < height)
            this.viewHeight = maxHeight;
        else
            this.viewHeight = height;
        requestLayout();
    }

    private boolean needsRepaint;
    private boolean hidden;
    private RepaintScheduler repaintScheduler;

    public final void markDirty() {
        needsRepaint = true;
    }

    /**
     * Drops pending delayed widget repaints and marks layout as needed, so the next paint lays out
     * before drawing.
     */
    public final void requestLayout() {
        RepaintScheduler canceller;
        if ((canceller = repaintScheduler) != null)
            canceller.cancelPending();
        needsRepaint = true;
        if (!hidden) // as scheduleRepaint: a screen not yet shown gets its size when shown (repaint would fix it before)
            repaint();
    }

    /**
     * Nothing is scheduled while hidden. The scheduler is created on first use, with a second
     * check under layoutLock so two threads cannot both create one.
     */
    public final void scheduleRepaint(Widget component, long when) {
        if(hidden)
            return;
        RepaintScheduler scheduler;
        if ((scheduler = repaintScheduler) == null)
            synchronized (layoutLock) {
                if (repaintScheduler == null)
                    repaintScheduler = new RepaintScheduler(toString());
                scheduler = repaintScheduler;
            }
        if(scheduler != null)
            scheduler.scheduleRepaint(component, when);
    }

    protected void layoutChildren() {
        layers.layoutContent(viewWidth, viewHeight);
    }

    private boolean firstPaint = true;
    private CacheOwner menu;

    /**
     * Layout runs here, under the popup lock, only if it was requested since the last paint. The
     * first paint while the session is not paused logs the session's elapsed time and reports the
     * first paint once.
     */
    protected void paint(Graphics g) {
        boolean firstPaint1 = false;
        long elapsed = 0L;
        if(!ChatSessionManager.getInstance().isPaused() && firstPaint)
            firstPaint1 = true;
        
        paintingFlag.exchange(Boolean.TRUE);
        synchronized (popupLock) {
            boolean needLayout;

            if ((needLayout = needsRepaint)) {
                needsRepaint = false;
                layoutChildren();
            }

			// clear the whole canvas to black first
			if(PlatformDetector.ashaPlatform) {
				int color = g.getColor();
				g.setColor(0x00000000);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(color);
			}
            
	        layers.paint(g, 0, 0, viewWidth, viewHeight);
            
            if(firstPaint1)
                elapsed = ChatSessionManager.getInstance().getElapsedTime();
        }
        if(firstPaint1) {
            AppUtils.logEntryUnflushed(3547541206033928122L, new Object[] {
                toString(), elapsed + ""
            });
            firstPaint = false;
            ChatSessionManager.getInstance().reportFirstPaint();
        }
        paintingFlag.exchange(Boolean.FALSE);
    }

    /**
     * Discards the scheduler so that a later show starts with a fresh one. It also dismisses the
     * popup, invalidates layout, repaints whichever screen is now current, and drops the cached
     * canvas unless the session still points at this screen.
     */
    protected void hideNotify() {
        hidden = true;
        RepaintScheduler canceller;
        if ((canceller = repaintScheduler) != null) {
            canceller.cancel();
            repaintScheduler = null;
        }
        dismissPopup();
        if (touchHandler != null)
            touchHandler.hideNotify();
        rootPane.onHide();
        layers.invalidateLayout();
        Displayable2 current =  ContactListMidlet.getInstance()._display.getCurrentScreen();
        if (current instanceof ScreenBase)
            ((ScreenBase) current).repaint();
        if(ChatSessionManager.getInstance().getCurrentScreen() != this)
            menu = null;
    }

    protected void showNotify() {
        hidden = false;
    	if(touchHandler != null)
    		touchHandler.showNotify();
    	if(!rootPane.isActive())
    	    layers.onHide();
    	repaint();
        // Unless this is a countdown or registration screen, a positive setting 65 switches the
        // session to a new countdown screen.
        if(!(this instanceof CodeCountdownScreen) && !(this instanceof RegistrationScreen) && ((Integer)PrivacyStore.getIntSetting(65)).intValue() > 0) {
            ChatSessionManager chat = ChatSessionManager.getInstance();
            CodeCountdownScreen screen = new CodeCountdownScreen();
            
            chat.setScreenInternal(screen, true);
        }
        ChatSessionManager.getInstance().showNotify();
    }

    /**
     * Once a size is known, returns whether height exceeds width; before that, it falls back to
     * platform flags.
     */
    public static boolean isWideScreen() {
    	if(sizeKnown)
   		    return screenHeight > screenWidth;
    	
    	return PlatformDetector.isLegacyFeaturePhone() || Widget.hasGestures;
    }
    
    private static int screenWidth, screenHeight;

	static int getMaxHeight(Screen screen) {
		return screen.maxHeight;
	}

	static int setMaxHeight(Screen screen, int height) {
		screen.maxHeight = height;
		return height;
	}

	static int setBottomInset(Screen screen, int height) {
		screen.bottomInset = height;
		return height;
	}

	static int getBottomInset(Screen screen) {
		return screen.bottomInset;
	}

	static void refocusOn(Screen screen, Widget component) {
		screen.focusComponent(component);
	}
}
