/*
 * Callback with one no-argument method, onChanged, signalling a change.
 */
package unnamed;

public interface UpdateListener2 {
    void onChanged();
}
