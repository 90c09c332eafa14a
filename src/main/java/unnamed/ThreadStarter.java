/*
 * Runnable that starts the thread ContactListView.getThread returns for its owner view.
 */
package unnamed;

final class ThreadStarter implements Runnable {
    private final ContactListView owner;

    ThreadStarter(ContactListView view) {
        this.owner = view;
    }

    public final void run() {
        ContactListView.getThread(this.owner).start();
    }
}
