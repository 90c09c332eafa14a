/*
 * Background thread that narrows a ContactListView's rows to those matching its filter string, one
 * row per step. Each step copies the view's item vector, filter, visible count and fetch offset
 * under the view's lock, then tests one row. It writes the counts back only if the view still
 * holds the same vector and filter, so a mid-pass change is picked up on the next step. The vector
 * holds Integer row indices: entries below visibleCount are confirmed matches, and the rest are
 * candidates still to test. After the loop the thread waits a second and posts a BackspaceInjector
 * to the display thread.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import java.util.Vector;

public final class ContactFilterTask extends SafeThread {
    private Vector items;
    private String filter;
    private int visibleCount;
    private int fetchOffset;
    private int itemCount;
    private final ContactListView owner;

    /**
     * The vector and filter are compared by reference, so a new vector or filter object returns
     * false without publishing.
     */
    public final boolean refreshIfUnchanged() {
        synchronized (ContactListView.getLock(this.owner)) {
            if (this.items != this.owner.currentItems || this.filter != this.owner.currentFilter) {
                return false;
            }
        }
        this.visibleCount = this.items.size();
        this.publishProgress();
        return true;
    }

    private ContactFilterTask(ContactListView owner) {
        super("ui/list/filter/fetch");
        this.owner = owner;
    }

    public final void execute() {
        ContactListView.beginFetch(this.owner);
        // Loops until loadSnapshot sees the view cancelled; that step also clears the view's fetch
        // task.
        while (this.loadSnapshot()) {
            this.processNextItem();
            this.publishProgress();
        }
        ContactListView.endFetch(this.owner);
        try {
            this.sleep(1000L);
        } catch (InterruptedException e) {
            AppUtils.logEntry(-9110556660404064628L, new Object[]{new StringBuffer().append(e).toString()});
        }
        ContactListMidlet.getInstance()._display.callSerially(new BackspaceInjector(this, "backspace injector"));
    }

    private boolean loadSnapshot() {
        synchronized (ContactListView.getLock(this.owner)) {
            if (ContactListView.isCancelled(this.owner)) {
                ContactListView.setFetchTask(this.owner, null);
                return false;
            }
            this.items = this.owner.currentItems;
            this.filter = this.owner.currentFilter;
            this.visibleCount = this.owner.currentVisibleCount;
            this.fetchOffset = this.owner.currentFetchOffset;
        }
        this.itemCount = this.items.size();
        return true;
    }

    private void processNextItem() {
        int index = -1;
        // A candidate left from an earlier pass is retested in place. Otherwise rows come from
        // fetchMore for a LazyListModel, or from the next raw index.
        if (this.visibleCount < this.itemCount) {
            index = ((Integer)this.items.elementAt(this.visibleCount)).intValue();
        } else if (this.owner.dataSource instanceof LazyListModel) {
            // Asks for every row from fetchOffset up to the view's total. The model appends to
            // items and returns the new offset, and every appended row counts as visible.
            int batchSize = ContactListView.getTotalCount(this.owner) - this.fetchOffset;
            try {
                this.fetchOffset = ((LazyListModel)this.owner.dataSource).fetchMore(this.fetchOffset, batchSize, this.items, this.filter, this);
            } catch (Throwable t) {
                AppUtils.logEntry(8258285441311529773L, new Object[]{new StringBuffer().append(this).toString(), new StringBuffer().append(this.fetchOffset).toString(), new StringBuffer().append(this.fetchOffset + batchSize).toString(), new StringBuffer().append(this.owner.dataSource).toString(), t});
                throw ContactListView.toRuntimeException(this.owner.dataSource.toString(), t);
            }
            this.visibleCount = this.items.size();
        } else {
            index = this.fetchOffset++;
        }
        ItemRenderer renderer = null;
        if (index >= 0) {
            renderer = ContactListView.getRenderer(this.owner, index);
        }
        if (renderer instanceof SearchableItemRenderer) {
            SearchableItemRenderer searchable;
            if ((searchable = (SearchableItemRenderer)renderer).matchesFilter(this.filter)) {
                // A match is appended only when it is a new row, not a candidate already in the
                // vector. A failed candidate is removed, so the next candidate slides into its
                // slot.
                if (this.visibleCount >= this.itemCount) {
                    this.items.addElement(new Integer(index));
                }
                ++this.visibleCount;
            } else if (this.visibleCount < this.itemCount) {
                this.items.removeElementAt(this.visibleCount);
            }
        }
    }

    private void publishProgress() {
        // When nothing was appended or removed in this step, the thread yields before repainting.
        boolean refresh = (this.itemCount != this.items.size());
        synchronized (ContactListView.getLock(this.owner)) {
            if (this.items == this.owner.currentItems) {
                this.owner.currentFetchOffset = this.fetchOffset;
                if (this.filter == this.owner.currentFilter) {
                    this.owner.currentVisibleCount = this.visibleCount;
                }
            }
        }
        if (!refresh) {
            Thread.yield();
        }
        if (this.owner.needsRelayout()) {
            this.owner.revalidate();
        } else {
            this.owner.repaint();
        }
        TextInputField2 field;
        if ((field = this.owner.searchField) != null) {
            field.repaint();
        }
    }

    ContactFilterTask(ContactListView view, byte marker) {
        this(view);
    }

    static ContactListView getOwner(ContactFilterTask task) {
        return task.owner;
    }
}
