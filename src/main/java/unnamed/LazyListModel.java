/*
 * List model that appends matching rows in batches, returning the next offset to fetch from.
 */
package unnamed;

import java.util.Vector;

public interface LazyListModel extends ListModel {
    int fetchMore(int offset, int count, Vector out, String filter, ContactFilterTask task);
}
