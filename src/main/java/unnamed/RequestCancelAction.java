package unnamed;

/**
 * The cancel of the busy dialog of an {@link InfoScreen}.
 */
final class RequestCancelAction implements Runnable {
    private final InfoScreen screen;

    RequestCancelAction(InfoScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        InfoScreen.cancelRequest(this.screen);
    }
}
