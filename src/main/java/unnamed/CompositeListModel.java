/*
 * Joins ListModel and EventHandler into one type and declares nothing of its own.
 */
package unnamed;

public interface CompositeListModel extends ListModel, EventHandler {
}
