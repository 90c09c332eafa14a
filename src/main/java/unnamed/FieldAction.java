/*
 * Carries one widget action that GestureHandler queues on the display through callSerially, and
 * applies it in execute. The root pane is offered the target first, and its answer decides whether
 * the target is detached, unfocused or stored as the handler's pressed target. The screen then
 * refocuses and repaints if anything changed.
 */
package unnamed;

final class FieldAction extends SafeTask {
    private int actionType;
    private Widget target;
    private final GestureHandler handler;
    private int eventType;

    public FieldAction(GestureHandler handler, Widget target, int eventType, int actionType) {
        super(new StringBuffer("field action ").append(actionType).append(" ev ").append(eventType).append(" on ").append(target).toString());  
        this.handler = handler;
        this.target = target;
        this.eventType= eventType;
        this.actionType = actionType;
    }

    public final void execute() {
        boolean reset = false;
        if (GestureHandler.getUiCanvas(this.handler).rootPane.handleFieldAction(this.target, this.eventType, this.actionType)) {
            if (this.eventType == 1) {
                this.target.detach();
                reset = true;
            } else if (this.eventType == 2 || (this.eventType == 0 && this.actionType == 1)) {
                GestureHandler.setPressedTarget(this.handler, this.target);
                reset = true;
            }
        } else if (this.eventType == 2) {
            this.target.detach();
            reset = true;
        } else if (this.eventType == 1) {
            this.target.setFocusFromRoot(false);
        }

        // pointerReleased queues event 0 with action 3, and this clears the pressed target
        // whatever the root pane returned.
        if (this.actionType == 3 && GestureHandler.getPressedTarget(this.handler) != null) {
            GestureHandler.setPressedTarget(this.handler, null);
            reset = true;
        }

        if (reset) {
            Screen.refocusOn(GestureHandler.getUiCanvas(this.handler), this.target);
            GestureHandler.getUiCanvas(this.handler).serviceRepaints();
        }
    }
}
