package unnamed;

import java.io.IOException;

import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * The background MIDlet's side of the link: the local socket on which the
 * foreground MIDlet opens it (LocalStreamConnector); each link that comes in
 * replaces the one before.
 */
final class ForegroundListener extends SafeThread {
    private final MainController controller;

    ForegroundListener(MainController controller) {
        super("LM listener");
        this.controller = controller;
    }

    public final void execute() {
        try {
            ServerSocketConnection server = (ServerSocketConnection) AppUtils.openConnection(AppConstants.socketPrefix + ':' + LocalStreamConnector.PORT);
            while (true) {
                StreamConnection connection = server.acceptAndOpen();
                this.controller.setLink(new SocketConnector(connection, this.controller, this.controller));
            }
        } catch (IOException e) {
            AppUtils.logEntry(-3066415027314906155L, new Object[] { e });
        }
    }
}
