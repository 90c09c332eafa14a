/*
 * Synchronized doubly linked list of non-null objects, built from ListNode links, with head, tail
 * and count kept in step. Lookup and removal match by equals, starting from the head. iterator
 * hands out one Equality at a time and releases the previous one first.
 */
package unnamed;

public final class ObjectList
{
    ListNode head;
    private ListNode tail;
    private int count;
    private Equality iterator;

    public ObjectList() {
        this.iterator = null;
        this.clear();
    }

    public final synchronized int size() {
        return this.count;
    }

    private synchronized void clear() {
        this.head = null;
        this.tail = null;
        this.count = 0;
        this.iterator = null;
    }

    public final synchronized boolean contains(final Object o) {
        if (this.findNode(o) != null) {
            return true;
        }
        return false;
    }

    public final synchronized void remove(final Object o) {
        final ListNode node;
        if ((node = this.findNode(o)) != null) {
            this.unlink(node);
        }
    }

    /**
     * Null is rejected because findNode calls equals on stored values. The value is linked after
     * the tail through append, and in an empty list the new node also becomes the head.
     */
    public final synchronized void add(final Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
        if (this.tail != null) {
            final ListNode tail = this.tail;
            this.tail = tail.append(value);
        }
        else {
            this.tail = new ListNode(value);
        }
        ++this.count;
        if (this.head == null) {
            this.head = this.tail;
        }
    }

    public final synchronized Equality iterator() {
        if (this.iterator != null) {
            this.iterator.release();
        }
        return this.iterator = new Equality(this);
    }

    /**
     * Calls equals on each stored value, so a null argument matches nothing. Callers already hold
     * the lock.
     */
    private ListNode findNode(final Object o) {
        for (ListNode node = this.head; node != null; node = node.next) {
            if (node.value.equals(o)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Relinks the neighbours and moves head or tail when the node is at an end; the removed node's
     * own links are left unchanged.
     */
    private synchronized void unlink(final ListNode listNode) {
        final ListNode prev = listNode.prev;
        final ListNode next = listNode.next;
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        if (listNode == this.head) {
            this.head = next;
        }
        if (listNode == this.tail) {
            this.tail = prev;
        }
        --this.count;
    }
}
