/*
 * Base for positioned UI elements nested in a chain of ScrollPane managers. Screen coordinates
 * come from walking that chain, where each level subtracts its scroll offset and adds its own
 * origin. The owning Screen is found the same way and cached weakly. Commands are wrapped as
 * WidgetCommand objects and attached to the focus-group Host only while the widget is focused and
 * not focus-locked. Repaint and layout requests go to the Screen and are dropped when none is
 * reachable. Device capability flags are read once from system properties when the class loads.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
   /**
    * Read once at class load; null when the property is absent.
    */
   private static String uiVersion = System.getProperty("com.nokia.mid.ui.version");
   
   public static final boolean midp16OrLater;
   static {
      boolean midp16;
      // Any Throwable from the comparison is logged with the version text (the string "null" when
      // absent, through concatenation), and the flag falls back to false, so class initialisation
      // cannot fail on this check.
      try {
         midp16 = AppUtils.compareVersions(uiVersion, "1.6") >= 0;
      } catch (Throwable x) {
         AppUtils.logEntry(-8114603638386298805L, new Object[] { uiVersion + "", x });
         midp16 = false;
      }
      
      midp16OrLater = midp16;
   }

   /**
    * The keyboard flags below are each computed once from this single property read; the
    * startsWith clause is guarded against a null property.
    */
   private static String keyboardType = System.getProperty("com.nokia.keyboard.type");
   public static final boolean hasLimitedKeyboard = !AppUtils.stringsDiffer(keyboardType, "FullKeyboard") || keyboardType != null && keyboardType.startsWith("LimitedKeyboard");
   public static final boolean hasHalfKeyboard = !AppUtils.stringsDiffer(keyboardType, "HalfKeyboard");
   public static final boolean hasPhoneKeypad = !AppUtils.stringsDiffer(keyboardType, "PhoneKeypad");
   public static final boolean hasOneKeyBack = !AppUtils.stringsDiffer(keyboardType, "None") || !AppUtils.stringsDiffer(keyboardType, "OnekeyBack");
   private static boolean touchEnabled = DeviceInfo2.isRtlLanguage();

   
   /**
    * Computed once through AppUtils.classExists on the gesture registration manager's class name.
    */
   public static final boolean hasGestures = AppUtils.classExists("com.nokia.mid.ui.gestures.GestureRegistrationManager");


   /**
    * Builds an exception labelled with this widget's toString, which includes its screen position
    * and size; it is returned, not thrown.
    */
   protected final RuntimeException wrapException(Throwable x) {
      return toRuntimeException(this.toString(), x);
   }
   
   /**
    * Reports first, with any ']' in the title turned into '}' so the bracketed title is closed by
    * one bracket. A RuntimeException is returned unchanged; anything else becomes a new one
    * carrying only its toString text, without the original stack trace.
    */
   protected static RuntimeException toRuntimeException(String title, Throwable x) {
      LicenseStore.reportException(true, "uncaught UI exception in [" + title.replace(']', '}') + ']', x);
      if (x instanceof RuntimeException) {
         return (RuntimeException)x;
      } else {
         return new RuntimeException(x.toString());
      }
   }

   /**
    * Example: a 40x20 widget at local (10,5) in a manager scrolled to (0,3), whose screen origin
    * is (0,50), prints ...@(10,52+40+20).
    */
   public String toString() {
      return super.toString() + '@' + '(' + getScreenX() + ',' + getScreenY() + '+' + this.width + '+' + this.height + ')';
   }
   
   private int width;
   private int height;
   /**
    * Enclosing ScrollPane. Coordinates, layout Y, screen lookup, the default-command fallback and
    * command dispatch all walk up through it. Null for a root widget.
    */
   private ScrollPane manager;
   /**
    * Position in the manager's content, before the manager's scroll offset is applied.
    */
   private int localX = 0;
   private int localY = 0;
   /**
    * Anchor bits that WidgetHolder reads to align the widget in a viewport.
    */
   private int anchor = 0;
   private int marginLeft = 0;
   private int marginRight = 0;
   private int marginBottom = 0;
   private int marginTop = 0;
   /**
    * focusSuppressed copies focusLocked at the last setFocus, so focused && !focusSuppressed tells
    * whether the commands are currently attached to focusGroup.
    */
   private boolean focused = false;
   private boolean focusLocked = false;
   private boolean focusSuppressed = false;
   /**
    * Host that shows this widget's commands while it is focused and not focus-locked.
    */
   protected Host focusGroup = null;
   /**
    * WidgetCommand wrappers, created lazily by the first add; null and empty both mean no
    * commands.
    */
   private Vector commands = null;
   
   /**
    * Fixed at construction; bit 1, or having any command, makes the widget focusable and able to
    * handle events.
    */
   private final long eventMask;
   private CommandListener2 listener = null;
   /**
    * Weak cache of the owning Screen, refilled from the manager chain when it is unset or cleared.
    */
   private WeakReference screenRef = null;
   
   public Widget(long cachedEvents) {
      this.eventMask = cachedEvents;
   }

   public final void setScreen(Screen screen) {
      this.screenRef = new WeakReference(screen);
   }

   /**
    * Uses the cache first; otherwise asks the manager and caches the answer. If the manager yields
    * null, the cached reference holds null and the next call asks again. With no cache and no
    * manager, the result is null.
    */
   public final Screen getScreen() {
      if (this.screenRef != null && this.screenRef.get() != null) {
         return (Screen)this.screenRef.get();
      } else if (this.manager == null) {
         return null;
      } else {
         Screen screen = this.manager.getScreen();
         this.screenRef = new WeakReference(screen);
         return screen;
      }
   }

	/**
	 * Returns the screen's popup lock when a screen is reachable, and the widget itself otherwise.
	 */
	public final Object getOwner() {
		Screen screen;
		if((screen = getScreen()) != null) return screen.getPopupLock();
		return this;
	}
	
   /**
    * A widget has at most one manager: setting null or the same manager succeeds, but replacing a
    * different non-null manager throws.
    */
   public final void setManager(ScrollPane manager) {
      if (manager != null && this.manager != null && manager != this.manager) {
         throw new IllegalStateException("field already has manager");
      } else {
         this.manager = manager;
      }
   }

   public final ScrollPane getManager() {
      return this.manager;
   }

   public final void setAnchor(int anchor) {
      this.anchor = anchor;
   }

   public final int getAnchor() {
      return this.anchor;
   }

   protected void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * Rectangle in screen coordinates, built from the scrolled position and the current size.
    */
   public final Bounds getBounds() {
      return new Bounds(this.getScreenX(), this.getScreenY(), this.width, this.height);
   }

   public final void setLocation(int x, int y) {
      this.localX = x;
      this.localY = y;
   }

   public final int getX() {
      return this.localX;
   }

   public final int getY() {
      return this.localY;
   }

   /**
    * Offset in the root's layout space: local Y plus the Y of each ancestor below the root, where
    * the root itself counts as 0 whatever its own position.
    */
   public final int getLayoutY() {
      return this.manager == null?0:this.localY + this.manager.getLayoutY();
   }

   /**
    * Recurses up the managers. Example: local x 10, in a manager scrolled by 4 whose screen x is
    * 20, gives 10 - 4 + 20 = 26. A root widget uses its local x directly.
    */
   public final int getScreenX() {
      return this.manager == null?this.localX:this.localX - this.manager.getScrollX() + this.manager.getScreenX();
   }

   public final int getScreenY() {
      return this.manager == null?this.localY:this.localY - this.manager.getScrollY() + this.manager.getScreenY();
   }

   /**
    * Commands are first detached from the old group whatever the focus state. They are then
    * attached to the new group only when focused and not focus-locked.
    */
   public void setFocusGroup(Host focusGroup) {
      if (this.focusGroup != null && this.commands != null) {
         for (int i = 0; i < this.commands.size(); i++){
            this.focusGroup.detachCommand((WidgetCommand)this.commands.elementAt(i));
         }
      }

      this.focusGroup = focusGroup;
      if (this.focusGroup != null && this.focused && !focusSuppressed && this.commands != null) {
         for (int i = 0; i < this.commands.size(); i++) {
            this.focusGroup.attachCommand((WidgetCommand)this.commands.elementAt(i), false);
         }
      }

   }

   /**
    * Routed through the focus group when one is set; otherwise applied to the command directly.
    */
   public final void setCommandEnabled(MenuCommand command, boolean enabled) {
      if (this.focusGroup != null) {
         this.focusGroup.enableCommand(command, enabled);
      } else {
         command.setEnabled(enabled);
      }

   }

   public final WidgetCommand addCommand(MenuCommand command) {
      return this.addCommandInternal(command, false);
   }

   /**
    * Removing any wrapper with the same delegate first keeps one wrapper per command, and
    * re-adding moves it to the end of the list. A true flag builds the wrapper with PRIORITY_5,
    * which marks it as the default. The wrapper is shown at once only if the widget is focused and
    * not focus-locked.
    */
   private WidgetCommand addCommandInternal(MenuCommand command, boolean useDeflaterPriority) {
      if (this.commands == null) {
         this.commands = new Vector(1, 1);
      }

      this.removeCommand(command);
      WidgetCommand fieldCommand = new WidgetCommand(this, command, useDeflaterPriority);
      this.commands.addElement(fieldCommand);
      if (this.focusGroup != null && this.focused && !this.focusSuppressed) {
         this.focusGroup.attachCommand(fieldCommand, false);
      }

      return fieldCommand;
   }

   /**
    * Matches on identity of getDelegate results. Only the first match is removed, and it is
    * detached whenever a focus group is set.
    */
   public final void removeCommand(MenuCommand command) {
      if (this.commands != null) {
         for (int i = 0; i < this.commands.size(); i++) {
            WidgetCommand fieldCommand = (WidgetCommand)this.commands.elementAt(i);
            if (fieldCommand.getDelegate() == command.getDelegate()) {
               this.commands.removeElementAt(i);
               if (this.focusGroup != null) {
                  this.focusGroup.detachCommand(fieldCommand);
               }
               break;
            }
         }
      }

   }

   /**
    * Keeps a single default: the current one, found by its base priority, is removed before the
    * new one is added.
    */
   public final WidgetCommand setDefaultCommand(MenuCommand command) {
      MenuCommand oldDefaultCommand = this.findDefaultCommand();
      if (oldDefaultCommand != null) {
         this.removeCommand(oldDefaultCommand);
      }

      return this.addCommandInternal(command, true);
   }

   /**
    * Returns the first wrapper whose combined priority has PRIORITY_5 as its base, or null when
    * there are no commands.
    */
   final MenuCommand findDefaultCommand() {
      int itemCount = this.commands != null?this.commands.size():0;

      for (int i = 0; i < itemCount; i++) {
         WidgetCommand defcmd = (WidgetCommand)this.commands.elementAt(i);
         if (defcmd.priority.getBasePriority() == MenuCommand.PRIORITY_5) {
            return defcmd;
         }
      }

      return null;
   }

   protected final boolean hasCommands() {
      return this.commands != null && this.commands.size() > 0;
   }

   public final void setListener(CommandListener2 listener) {
      this.listener = listener;
   }

   /**
    * Re-applies the group's current command through updateCurrent so the shown state is refreshed;
    * does nothing without a group.
    */
   protected final void refreshFocusGroup() {
      if (this.focusGroup != null) {
         this.focusGroup.updateCurrent(this.focusGroup.getCurrentCommand(), null, 0);
      }

   }

   /**
    * Falls back exactly one level to the manager's own default; the manager != this check keeps a
    * self-managed widget from asking itself.
    */
   final MenuCommand findEffectiveDefaultCommand() {
      MenuCommand defcmd = this.findDefaultCommand();
      if (defcmd == null && this.manager != null && this.manager != this) {
         defcmd = this.manager.findDefaultCommand();
      }

      return defcmd;
   }

   /**
    * Feeds this widget's commands, then those of each ancestor, into consumer, innermost first.
    * The walk stops at a widget with no manager or one that manages itself, so that case cannot
    * loop.
    */
   final void dispatchCommands(ComponentGroup consumer) {
      Widget item = this;

      do {
         int itemCount = item.commands != null?item.commands.size():0;

         for (int i = 0; i < itemCount; i++) {
            WidgetCommand cmd = (WidgetCommand)item.commands.elementAt(i);
            consumer.addItem(cmd, false);
         }

         Widget manager = item.manager;
         if (manager == null || manager == item) {
            break;
         }

         item = manager;
      } while (true);

   }

   /**
    * Wraps a whole group as a single non-default command owned by this widget.
    */
   final WidgetCommand createCommand(ComponentGroup group) {
      return new WidgetCommand(this, group, false);
   }

   public abstract void layoutContent(int maxWidth, int maxHeight);

   /**
    * Default ignores the limits and collapses the widget to 0 by 0.
    */
   public void clearSize(int maxWidth, int maxHeight) {
      this.setSize(0, 0);
   }

   public abstract void paint(Graphics g, int x, int y, int width, int height);

   public final void setMargins(int left, int top, int right, int bottom) {
      this.marginLeft = left;
      this.marginTop = top;
      this.marginRight = right;
      this.marginBottom = bottom;
   }

   public int getMarginBottom() {
      return this.marginBottom;
   }

   public int getMarginTop() {
      return this.marginTop;
   }

   public int getMarginLeft() {
      return this.marginLeft;
   }

   public int getMarginRight() {
      return this.marginRight;
   }

   /**
    * The default input and key handlers consume nothing.
    */
   public boolean handleInput(int ch, int type, EventFlags flags) {
      return false;
   }

   public boolean handleKey(int keycode) {
      return false;
   }

   /**
    * Only focusable widgets react. Event flag bit 1 focuses an unfocused widget, and bit 2 as well
    * locks focus first. Types 1 and 2 then return this widget as the handler; any other type, or a
    * non-focusable widget, yields null.
    */
   public Object handleEvent(int x, int y, int type, EventMask flags) {
      if (this.hasEventFlag(1L) || this.hasCommands()) {
         if (flags.hasFlag(1L) && !this.hasFocus()) {
            if (flags.hasFlag(2L)) {
               this.setFocusLocked(true);
            }

            this.setFocus(true);
         }

         if (type == 2 || type == 1) {
            return this;
         }
      }

      return null;
   }

   /**
    * For a focusable widget, code 0 takes or keeps focus and returns true. A nonzero code on an
    * already focused widget moves focus out and returns false.
    */
   public boolean requestFocus(int code) {
      if (!this.hasEventFlag(1L) && !this.hasCommands()) {
         return false;
      } else if (this.hasFocus() && code != 0) {
         this.traverseOut();
         return false;
      } else {
         this.setFocus(true);
         return true;
      }
   }

   public void traverseOut() {
      this.onTraverseOut(false);
   }

   /**
    * Default only drops focus; completeScroll is not used here.
    */
   public void onTraverseOut(boolean completeScroll) {
      this.setFocus(false);
   }

   /**
    * The manager handles this child leaving before the widget drops its own focus.
    */
   public void detach() {
      if (this.manager != null) {
         this.manager.traverseOutChild(this);
      }

      this.traverseOut();
   }

   public void onShow() {}

   public void onHide() {}

   /**
    * The recursion reaches the root before any lock is set, so ancestors are locked from the root
    * downward and this widget last.
    */
   public final void setFocusFromRoot(boolean locked) {
      if (this.manager != null) {
         this.manager.setFocusFromRoot(locked);
      }

      this.setFocusLocked(locked);
   }

   /**
    * Locking never removes focus. Unlocking keeps the previous focus state, and unlocking a
    * focused widget re-attaches its commands.
    */
   public final void setFocusLocked(boolean locked) {
      this.focusLocked = locked;
      this.setFocus(locked || this.focused);
   }

   /**
    * Commands are attached while the widget is focused and not locked, and losing focus also
    * clears the lock. The attach or detach loop runs only when that state changes; for example,
    * setFocus(true) while locked detaches commands that were shown.
    */
   public void setFocus(boolean focus) {
      if (!focus) {
         this.focusLocked = false;
      }

      // Whether the commands are attached now, using the lock state recorded at the previous call.
      boolean prevSuppressed = this.focused && !focusSuppressed;
      boolean newSuppressed = focus && !this.focusLocked;
      if (prevSuppressed != newSuppressed && this.focusGroup != null && this.commands != null) {
         for (int i = 0; i < this.commands.size(); i++) {
            if (newSuppressed) {
              this.focusGroup.attachCommand((WidgetCommand)this.commands.elementAt(i), false);
            } else {
              this.focusGroup.detachCommand((WidgetCommand)this.commands.elementAt(i));
            }
         }
      }

      this.focused = focus;
      // Recorded so that the next call knows whether the commands were attached.
      this.focusSuppressed = this.focusLocked;
   }

   public boolean hasFocus() {
      return this.focused;
   }

   public final boolean hasEventFlag(long flag) {
      return (this.eventMask & flag) > 0L;
   }

   /**
    * Passes the flags to the screen's scheduler; they are dropped when no screen is reachable.
    */
   public final void requestEvent(long flags) {
      Screen screen = this.getScreen();
      if (screen != null) {
         screen.scheduleRepaint(this, flags);
      }

   }

   public final void repaint() {
      Screen screen = this.getScreen();
      if (screen != null) {
         this.repaintOn(screen);
      }

   }

   /**
    * Covers the widget's full current size at its scrolled screen position.
    */
   public final void repaintOn(ScreenBase screen) {
      screen.repaint(this.getScreenX(), this.getScreenY(), this.width, this.height);
   }

   public final void invalidate() {
      Screen screen = this.getScreen();
      if (screen != null) {
         this.invalidateOn(screen);
      }

   }

   /**
    * Overridable; the default only repaints this widget's area.
    */
   public void invalidateOn(Screen screen) {
      this.repaintOn(screen);
   }

   /**
    * Coordinates go to the screen unchanged, so they are in the screen's space, not the widget's.
    */
   protected final void repaintArea(int x, int y, int w, int h) {
      Screen screen = this.getScreen();
      if (screen != null) {
         screen.repaint(x, y, w, h);
      }

   }

   protected final void repaintAll() {
      Screen screen = this.getScreen();
      if (screen != null) {
         screen.repaint();
      }

   }

   /**
    * Requests a layout of the whole screen, not of this widget alone.
    */
   protected final void revalidate() {
      Screen screen = this.getScreen();
      if (screen != null) {
         screen.requestLayout();
      }

   }

   /**
    * Static accessor that lets WidgetCommand read the private listener each time it is asked.
    */
   static CommandListener2 getListenerOf(Widget item) {
      return item.listener;
   }
}
