/*
 * Listener on the platform player that first forwards each event to an optional delegate, naming
 * the OpusPlayer rather than the inner player as the source, and then reacts itself. End of media
 * marks the OpusPlayer ended, so a later prefetch or start decodes again. An error or close
 * cancels the decode through the shared ProgressMonitor.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class OpusPlayerListener implements PlayerListener {
    private ProgressMonitor progressMonitor;
    private PlayerListener delegate;
    private OpusPlayer player;

    public OpusPlayerListener(ProgressMonitor pm, OpusPlayer p) {
        this.progressMonitor = pm;
        this.player = p;
    }

    public final void playerUpdate(Player eventPlayer, String event, Object eventData) {
        if (this.delegate != null) {
            this.delegate.playerUpdate(this.player, event, eventData);
        }
        if (event == PlayerListener.END_OF_MEDIA) {
            AppUtils.logEntry(6552818694598909581L, new Object[]{new StringBuffer().append(event).toString()});
            OpusPlayer.markEnded(this.player);
        }
        if (event == PlayerListener.ERROR || event == PlayerListener.CLOSED) {
            AppUtils.logEntry(3842609030922359716L, new Object[]{new StringBuffer().append(event).toString()});
            this.progressMonitor.cancel();
        }
    }

    static PlayerListener setDelegate(OpusPlayerListener x0, PlayerListener x1) {
        x0.delegate = x1;
        return x1;
    }

    static PlayerListener getDelegate(OpusPlayerListener x0) {
        return x0.delegate;
    }
}
