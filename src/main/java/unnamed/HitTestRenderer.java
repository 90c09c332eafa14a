/*
 * An item renderer that also maps a pointer position and state to a target object.
 */
package unnamed;

public interface HitTestRenderer extends ItemRenderer {
    Object hitTest(int x, int y, int state, EventMask mask);
}
