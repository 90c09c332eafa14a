/*
 * Receives each command a ComponentGroup inserts into or removes from its children.
 */
package unnamed;

public interface ComponentListener {
    void onItemAdded(MenuCommand command);

    void onItemRemoved(MenuCommand command);
}
