/*
 * Source of a list's rows: row height, count, renderers, per-row commands, item batches and
 * whether more remain.
 */
package unnamed;

import java.util.Vector;

public interface ListModel {
    int getRowHeight();

    int getRowCount();

    Vector getItems(int start, int count);

    ItemRenderer getItem(int position);

    MenuCommand getRowCommand(int position);

    Vector getRowItems(int index);

    boolean hasMore();
}
