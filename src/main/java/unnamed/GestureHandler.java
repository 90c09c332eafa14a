/*
 * Turns pointer calls and gesture events on a Screen into widget actions, scrolling and kinetic
 * flicks. Pointer callbacks keep the press state under a lock that a PressTimer started here also
 * uses. Taps and long presses are resolved to a widget through findTarget and queued as
 * FieldAction tasks on the display. Drags, pinches and flicks pick a focused widget that gets
 * input directly or through FrameAnimator frames in handleFrame. showNotify and hideNotify
 * register and drop the gesture zone, listener and animator, and then call the screen's touch
 * handler hooks.
 */
package unnamed;

import com.nokia.mid.ui.frameanimator.FrameAnimator;
import com.nokia.mid.ui.frameanimator.FrameAnimatorListener;
import com.nokia.mid.ui.gestures.GestureEvent;
import com.nokia.mid.ui.gestures.GestureInteractiveZone;
import com.nokia.mid.ui.gestures.GestureListener;
import com.nokia.mid.ui.gestures.GestureRegistrationManager;
import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.Displayable;

public class GestureHandler implements GestureCallback, FrameCallback {
   private final Screen canvas;
   /**
    * Widget that gets drag, pinch and flick input; setFocus sets it, and clearFocus resets the
    * widget and empties the field.
    */
   private Widget focusedTarget;

   private final int flags;

   private Object gestureZone;

   private boolean registered;
   private Object gestureListener;
   private final Integer zeroValue;

   private Object frameAnimator;
   private final Integer oneValue;
   private Object frameAnimatorListener;
   /**
    * Monitor shared with the press timer; pointerDown, the pointer position, pressTimer and
    * gestureEnded are mostly written under it, and the pointer calls notify it.
    */
   private final Object lock;
   private boolean pointerDown;
   private int pointerX;
   private int pointerY;
   /**
    * Widget hit by the delayed press before any gesture resolves; releaseTarget detaches it.
    */
   private Widget pendingTarget;
   /**
    * FieldAction sets this when the root pane accepts a press or a type-2 event; pointerReleased
    * and type-32 events act on it.
    */
   private Widget pressedTarget;
   private PressTimer pressTimer;
   /**
    * Animator position of the previous frame; handleFrame turns each new position into a delta,
    * and re-registering the animator resets both to 0.
    */
   private int lastX;
   private int lastY;
   /**
    * True from the first moving drag or pinch event until a type-8 event or a flick consumes it.
    */
   private boolean dragging;
   private boolean gestureEnded;

   public GestureHandler(Screen canvas) {
      this.canvas = canvas;
      this.flags = 0;
      this.registered = false;
      this.dragging = false;
      this.focusedTarget = null;
      this.pressedTarget = null;
      this.zeroValue = new Integer(0);
      this.oneValue = new Integer(1);
      this.lock = new Object();
      this.pointerDown = false;
      this.pendingTarget = null;
      this.pressTimer = null;
      // 63 sets bits 1 through 32, and bit 64 is added when the platform supports it (63 | 64 =
      // 127). Bit 128, the double tap, is added only when the screen enables it and the platform
      // supports it.
      int gestures = 63;
      if (GestureInteractiveZone.isSupported(64)) {
         gestures = 127;
      }

      if (canvas.isDoubleTapEnabled()) {
         if (GestureInteractiveZone.isSupported(128)) {
            gestures |= 128;
         }
      }

      // The listener, zone and animator are only built here; showNotify registers them with the
      // platform.
      this.gestureListener = GestureRegistrar.register(this, true);
      this.gestureZone = new GestureInteractiveZone(gestures);
      this.frameAnimator = new FrameAnimator();
      this.frameAnimatorListener = FrameRegistrar.register(this, true);
   }

   protected void onGesturesEnabled() {
   }

   protected void onGesturesDisabled() {
   }

   /**
    * At most one timer runs; a second call while one exists does nothing.
    */
   private void startPressTimer() {
      synchronized(this.lock) {
         if (this.pressTimer != null) {
            return;
         }

         this.pressTimer = new PressTimer(this);
         this.pressTimer.start();
      }
   }

   private void stopPressTimer() {
      synchronized(this.lock) {
         if (this.pressTimer == null) {
            return;
         }

         // notifyAll wakes every thread waiting on the lock once the timer is gone.
         this.pressTimer.cancel();
         this.pressTimer = null;
         this.lock.notifyAll();
      }
   }

   protected final void pointerPressed(int x, int y) {
      synchronized(this.lock) {
         this.pointerDown = true;
         this.gestureEnded = false;
         this.pointerX = x;
         this.pointerY = y;
         // Wakes one thread waiting on the lock after the new press state has been written.
         this.lock.notify();
      }

      FrameAnimator animator = (FrameAnimator)this.frameAnimator;
      if (animator.isRegistered()) {
         animator.stop();
      }

      if (this.canvas.isKeyboardVisible()) {
         this.canvas.keyboardPanel.pointerPressed(x, y);
      }

   }

   protected final void pointerDragged(int x, int y) {
      synchronized(this.lock) {
         this.pointerX = x;
         this.pointerY = y;
      }

      // Layout is requested only while the drag is over the on-screen keyboard panel.
      if (this.canvas.isKeyboardVisible() && this.canvas.keyboardPanel.containsY(y)) {
         this.canvas.requestLayout();
      }

   }

   protected final void pointerReleased(int x, int y) {
      synchronized(this.lock) {
         this.pointerDown = false;
         Widget pressed;
         // The pressed target is not cleared here; the queued action 3 clears it later on the
         // display, after the root pane has seen it.
         if ((pressed = this.pressedTarget) != null) {
            ContactListMidlet.getInstance()._display.callSerially(new FieldAction(this, pressed, 0, 3));
         }

         this.releaseTarget();
         this.lock.notify();
      }

      if (this.canvas.isKeyboardVisible()) {
         if (this.canvas.keyboardPanel.containsPoint(x, y)) {
            this.canvas.dismissKeyboard((TextInputField2)null);
         }

         this.canvas.requestLayout();
      }

   }

   /**
    * Reached through runPressAction. It hits the last pointer position with mode 1 and mask 3 and
    * makes the widget pending. It then queues event 0 with action 1, which sets pressedTarget if
    * the root pane accepts it.
    */
   private void firePressAction() {
      synchronized(this.lock) {
         this.clearFocus();
         Object found;
         if ((found = this.findTarget(this.pointerX, this.pointerY, 1, new EventMask(3L))) instanceof Widget) {
            Widget target;
            this.pendingTarget = target = (Widget)found;
            this.pressedTarget = null;
            ContactListMidlet.getInstance()._display.callSerially(new FieldAction(this, target, 0, 1));
         }

      }
   }

   /**
    * Most gesture cases call this first, so the pending press highlight is dropped as soon as a
    * gesture follows.
    */
   private void releaseTarget() {
      synchronized(this.lock) {
         this.gestureEnded = true;
         if (this.pendingTarget != null) {
            this.pendingTarget.detach();
            Widget released = this.pendingTarget;
            this.pendingTarget = null;
            Screen.refocusOn(this.canvas, released);
         }

      }
   }

   private void setFocus(Widget target) {
      if (this.focusedTarget != target) {
         this.clearFocus();
         this.focusedTarget = target;
      }
   }

   private void clearFocus() {
      FrameAnimator animator;
      if ((animator = (FrameAnimator)this.frameAnimator).isRegistered()) {
         animator.stop();
      }

      if (this.focusedTarget != null) {
         // A zero movement with no flags is sent to the old widget before it is dropped.
         this.focusedTarget.handleInput(0, 0, (EventFlags)null);
         this.focusedTarget.repaintOn(this.canvas);
         this.focusedTarget = null;
      }

   }

   public final void gestureAction(Object container, Object zone, Object event) {
      // Any Throwable is logged with the gesture type and passed to the screen, so it does not
      // leave the listener callback.
      try {
         this.handleGesture(container, zone, event);
         return;
      } catch (Throwable e) {
         int type = ((GestureEvent)event).getType();
         AppUtils.logEntry(5070898410024707038L, new Object[]{new StringBuffer().append(type).toString(), new StringBuffer().append(e).toString()});
         this.canvas.handleUncaughtException(e);
         return;
      }
   }

   private void handleGesture(Object container, Object zone, Object event) {
      // Events for another displayable or zone are ignored.
      if (container == this.canvas.getCanvas() && zone == this.gestureZone) {
         int startX = ((GestureEvent)event).getStartX();
         int startY = ((GestureEvent)event).getStartY();
         int type = ((GestureEvent)event).getType();
         switch(type) {
         case 1:
         case 2:
         case 128: {
            // A pressed widget that is still pending was already accepted. The event then only
            // forgets the pending widget, without detaching it or queuing a second action.
            if (this.pressedTarget != null && this.pressedTarget == this.pendingTarget) {
               this.pendingTarget = null;
               return;
            }

            this.releaseTarget();
            int actionEvent = type;
            int mask = 3;
            // a double tap is handled as a tap with a wider mask
            if (type == 128) {
               actionEvent = 1;
               mask = 7;
            }

            Object tapped = this.findTarget(startX, startY, 2, new EventMask((long)mask));
            this.clearFocus();
            if (tapped instanceof Widget) {
               // Type 2 gets action type 1, so an accepted one stores the pressed target in
               // FieldAction; taps and double taps get action type 0.
               int actionType = actionEvent == 2 ? 1 : 0;
               ContactListMidlet.getInstance()._display.callSerially(new FieldAction(this, (Widget)tapped, actionEvent, actionType));
               return;
            }
            break;
         }
         case 4:
         case 64: {
            int deltaX;
            int deltaY;
            int pinchChange;
            boolean pinch;
            // Type 4 is a drag with no pinch change; type 64 is a pinch whose centre shift serves
            // as the drag.
            if (type == 4) {
               deltaX = ((GestureEvent)event).getDragDistanceX();
               deltaY = ((GestureEvent)event).getDragDistanceY();
               pinchChange = 0;
               pinch = false;
            } else {
               deltaX = ((GestureEvent)event).getPinchCenterChangeX();
               deltaY = ((GestureEvent)event).getPinchCenterChangeY();
               pinchChange = ((GestureEvent)event).getPinchDistanceChange();
               pinch = true;
            }

            this.releaseTarget();
            // A motionless drag is ignored, but a pinch goes on so its distance change can still
            // reach the widget.
            if (deltaX == 0 && deltaY == 0 && !pinch) {
               break;
            }

            // Only the first moving event of a drag picks the widget. findTarget may zero one axis
            // of the scroll event, and reading the deltas back applies that lock to this event: dx
            // 10, dy 1 can become dx 10, dy 0.
            if (!this.dragging) {
               this.dragging = true;
               long scrollMask = 0L;
               if (pinch) {
                  scrollMask = 16L;
               }

               PointerEvent scroll = new PointerEvent(scrollMask, -deltaX, -deltaY);
               Object target = this.findTarget(startX, startY, 3, scroll);
               deltaX = -scroll.pointX;
               deltaY = -scroll.pointY;
               if (target != this.focusedTarget && target instanceof Widget) {
                  this.setFocus((Widget)target);
               }
            }

            if (this.focusedTarget != null) {
               FrameAnimator animator = (FrameAnimator)this.frameAnimator;
               if (animator.isRegistered()) {
                  animator.stop();
               }

               if (deltaX != 0 || deltaY != 0) {
                  // The widget gets the negated movement, the same sign as the scroll event passed
                  // to findTarget; the pinch change goes through handleKey.
                  this.focusedTarget.handleInput(-deltaX, -deltaY, (EventFlags)null);
               }

               if (pinchChange != 0) {
                  this.focusedTarget.handleKey(pinchChange);
               }

               this.focusedTarget.repaintOn(this.canvas);
               return;
            }
            break;
         }
         case 8:
            // Type 8 ends a drag: dragging is cleared and the widget loses focus.
            this.releaseTarget();
            if (this.dragging) {
               this.dragging = false;
               this.clearFocus();
               return;
            }
            break;
         case 16: {
            int speedX = ((GestureEvent)event).getFlickSpeedX();
            int speedY = ((GestureEvent)event).getFlickSpeedY();
            int flickSpeed = ((GestureEvent)event).getFlickSpeed();
            float flickDirection = ((GestureEvent)event).getFlickDirection();
            this.releaseTarget();
            Object target;
            // A flick right after a drag keeps the dragged widget; otherwise a scroll event with
            // mask 8 picks one.
            if (this.dragging) {
               target = this.focusedTarget;
               this.dragging = false;
            } else {
               PointerEvent scroll = new PointerEvent(8L, -speedX, -speedY);
               target = this.findTarget(startX, startY, 3, scroll);
               int scrollX = -scroll.pointX;
               int scrollY = -scroll.pointY;
               // a flick locked to one axis goes straight along that axis
               if (scrollX == 0) {
                  flickSpeed = Math.abs(scrollY);
                  // Worked values: scrollY > 0 gives π/2 and scrollY < 0 gives −π/2; scrollX > 0
                  // gives π/2 − π/2 = 0 and scrollX < 0 gives π.
                  flickDirection = (float)((double)(scrollY > 0 ? 1 : -1) * 3.141592653589793D / 2.0D);
               } else if (scrollY == 0) {
                  flickSpeed = Math.abs(scrollX);
                  flickDirection = (float)(1.5707963267948966D - (double)(scrollX > 0 ? 1 : -1) * 3.141592653589793D / 2.0D);
               }
            }

            // A zero speed drops focus; otherwise a new widget takes focus. A kinetic scroll
            // starts only while the animator is registered.
            if (flickSpeed == 0) {
               this.clearFocus();
            } else if (target != this.focusedTarget && target instanceof Widget) {
               this.setFocus((Widget)target);
            }

            if (this.focusedTarget != null) {
               FrameAnimator animator;
               if ((animator = (FrameAnimator)this.frameAnimator).isRegistered()) {
                  animator.kineticScroll(flickSpeed, 2, 1, flickDirection);
                  return;
               }
            }
            break;
         }
         case 32: {
            Widget pressed;
            // Type 32 is queued as action 2 only while a pressed target exists.
            if ((pressed = this.pressedTarget) != null) {
               ContactListMidlet.getInstance()._display.callSerially(new FieldAction(this, pressed, type, 2));
               return;
            }
            break;
         }
         default:
            return;
         }

      }
   }

   /**
    * Asks the screen's layers for a widget at x, y with the given mode and mask. For mode 3 with
    * movement on both axes, it first tries a scroll locked to one axis. With dx 20 and dy 2 the
    * ratio is 0.1; if that is below tan(DEFAULT_TILT), it tries dy 0. If no layer takes it, the
    * axis is restored and the full event is tried.
    */
   private Object findTarget(int x, int y, int mode, EventMask mask) {
      Object target = null;
      if (mode == 3) {
         PointerEvent scroll;
         int deltaX = (scroll = (PointerEvent)mask).pointX;
         int deltaY;
         if ((deltaY = scroll.pointY) != 0 && deltaX != 0) {
            // try a scroll locked to the dominant axis first
            double tan = Math.tan(Screen.DEFAULT_TILT);
            double ratio;
            if ((ratio = Math.abs((double)deltaY / (double)deltaX)) < tan) {
               scroll.pointY = 0;
               if ((target = this.canvas.layers.handleEvent(x, y, mode, scroll)) == null) {
                  scroll.pointY = deltaY;
               }
            } else if (1.0D / ratio < tan) {
               scroll.pointX = 0;
               if ((target = this.canvas.layers.handleEvent(x, y, mode, scroll)) == null) {
                  scroll.pointX = deltaX;
               }
            }
         }
      }

      if (target == null) {
         target = this.canvas.layers.handleEvent(x, y, mode, mask);
      }

      // Mask bit 1, set in masks 3 and 7, also moves screen focus: to nothing when no widget is
      // hit, otherwise to the hit widget unless it is already pending.
      if ((mask.hasFlag(1L)) && target == null) {
         this.canvas.setFocus2((Widget)null);
      }

      if (mask.hasFlag(1L) && (this.pendingTarget == null || target != this.pendingTarget)) {
         if (target instanceof Widget) {
            Screen.refocusOn(this.canvas, (Widget)target);
         } else {
            this.canvas.refocus();
         }
      }

      return target;
   }

   public final void animate(Object animator, int x, int y, short delta, short deltaX, short deltaY, boolean lastFrame) {
      try {
         this.handleFrame(animator, x, y, lastFrame);
         return;
      } catch (Throwable e) {
         AppUtils.logEntry(3827893436319061348L, new Object[]{e});
         this.canvas.handleUncaughtException(e);
      }
   }

   private void handleFrame(Object animator, int x, int y, boolean lastFrame) {
      if (animator == this.frameAnimator) {
         // Each frame gives an absolute position, and the movement is the difference from the last
         // one: lastX 30 and x 45 move the widget by -15.
         int deltaX = x - this.lastX;
         int deltaY = y - this.lastY;
         this.lastX = x;
         this.lastY = y;
         EventFlags frameFlags = new EventFlags(1L);
         // No widget, or a widget that refuses a non-zero move, stops the animator and makes this
         // the last frame.
         if (this.focusedTarget == null || (deltaX != 0 || deltaY != 0) && !this.focusedTarget.handleInput(-deltaX, -deltaY, frameFlags)) {
            ((FrameAnimator)animator).stop();
            lastFrame = true;
         }

         // The widget is kept before clearFocus empties the field, so it is still repainted.
         Widget target = this.focusedTarget;
         // After the last frame, unless a drag continues, the animator is re-registered at 0, 0 so
         // the next animation's deltas start fresh.
         if (lastFrame && !this.dragging) {
            this.clearFocus();
            FrameAnimator frames;
            if ((frames = (FrameAnimator)this.frameAnimator).isRegistered()) {
               frames.unregister();
            }

            this.lastY = this.lastX = 0;
            frames.register(this.lastX, this.lastY, (short)0, (short)0, (FrameAnimatorListener)this.frameAnimatorListener);
         }

         if (target != null) {
            target.repaintOn(this.canvas);
         }

      }
   }

   public final void showNotify() {
      // The press timer starts on every show, while registration happens once until hideNotify
      // undoes it.
      this.startPressTimer();
      Displayable displayable = this.canvas.getCanvas();
      if (!this.registered && displayable != null) {
         GestureRegistrationManager.setListener(displayable, (GestureListener)this.gestureListener);
         GestureRegistrationManager.register(displayable, (GestureInteractiveZone)this.gestureZone);
         FrameAnimator animator;
         if ((animator = (FrameAnimator)this.frameAnimator).isRegistered()) {
            animator.unregister();
         }

         this.lastY = this.lastX = 0;
         animator.register(this.lastX, this.lastY, (short)0, (short)0, (FrameAnimatorListener)this.frameAnimatorListener);
         this.registered = true;
         this.canvas.touchHandler.onGesturesEnabled();
      }
   }

   public final void hideNotify() {
      this.stopPressTimer();
      this.releaseTarget();
      Displayable displayable = this.canvas.getCanvas();
      // Unregistering happens only when Widget.hasGestures is set and registration was done.
      if (Widget.hasGestures && this.registered && displayable != null) {
         GestureRegistrationManager.setListener(displayable, (GestureListener)null);
         GestureRegistrationManager.unregister(displayable, (GestureInteractiveZone)this.gestureZone);
         FrameAnimator animator;
         if ((animator = (FrameAnimator)this.frameAnimator).isRegistered()) {
            animator.unregister();
         }

         this.registered = false;
         this.canvas.touchHandler.onGesturesDisabled();
      }

   }

   // accessors used by PressTimer and FieldAction
   static Object getLock(GestureHandler handler) {
      return handler.lock;
   }

   static PressTimer getPressTimer(GestureHandler handler) {
      return handler.pressTimer;
   }

   static PressTimer clearPressTimer(GestureHandler handler, PressTimer task) {
      handler.pressTimer = null;
      return null;
   }

   static boolean isPointerDown(GestureHandler handler) {
      return handler.pointerDown;
   }

   static boolean isGestureEnded(GestureHandler handler) {
      return handler.gestureEnded;
   }

   static void runPressAction(GestureHandler handler) {
      handler.firePressAction();
   }

   static Screen getUiCanvas(GestureHandler handler) {
      return handler.canvas;
   }

   static Widget setPressedTarget(GestureHandler handler, Widget target) {
      handler.pressedTarget = target;
      return target;
   }

   static Widget getPressedTarget(GestureHandler handler) {
      return handler.pressedTarget;
   }

}
