package unnamed;

/**
 * The "yes" of the question whether to unblock a contact of the blocked list.
 */
final class UnblockAction implements Runnable {
    private final PrivacyDetailScreen screen;
    private final String jid;

    UnblockAction(PrivacyDetailScreen screen, String jid) {
        this.screen = screen;
        this.jid = jid;
    }

    public final void run() {
        PrivacyDetailScreen.unblock(this.screen, this.jid);
    }
}
