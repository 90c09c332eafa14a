/*
 * Runs as a background thread that turns a held touch into a press action. Each time it is woken
 * on the handler's lock, it checks that the pointer is still down, waits 200 ms and, if the press
 * is still held, runs the handler's press action. The handler is weakly held, so the loop ends
 * when the handler is collected or cancel is called. On exit the thread unregisters itself if it
 * is still the handler's timer.
 */
package unnamed;

import java.lang.ref.WeakReference;

final class PressTimer extends SafeThread {
	private final WeakReference canvasRef;
	private final Object lock;
	private boolean stopped;

	public PressTimer(GestureHandler hander) {
		super("ui/canvas/touch-select");
		stopped = false;
		canvasRef = new WeakReference(hander);
		lock = GestureHandler.getLock(hander);
	}

	public final void cancel() {
		synchronized (lock) {
			stopped = true;
		}
	}

	private GestureHandler getCanvas() {
		return (GestureHandler) canvasRef.get();
	}

	public final void execute() throws InterruptedException {
		synchronized (lock) {
			try {
				while (!stopped && getCanvas() != null) {
					lock.wait();
					if (tryRepaint(false)) {
						lock.wait(200L);
						tryRepaint(true);
					}
				}
			} finally {
				GestureHandler handler;
				if ((handler = getCanvas()) != null && GestureHandler.getPressTimer(handler) == this)
					GestureHandler.clearPressTimer(handler, (PressTimer) null);
			}
			return;
		}
	}

	private boolean tryRepaint(boolean startTimer) {
		if (stopped)
			return false;
		GestureHandler handler;
		if ((handler = getCanvas()) != null && GestureHandler.isPointerDown(handler) && !GestureHandler.isGestureEnded(handler)) {
			if (startTimer) {
				try {
					GestureHandler.runPressAction(handler);
				} catch (Throwable throwable) {
					AppUtils.logEntry(-4626858885177287421L, new Object[] { throwable });
					reportError(throwable);
				}
			}
			return true;
		} else {
			return false;
		}
	}

}
