/*
 * Marks objects that can be told their current layout is no longer valid.
 */
package unnamed;

public interface Relayoutable {
    void invalidateLayout();
}
