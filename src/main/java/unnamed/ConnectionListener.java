/*
 * Runs a listener thread that binds the app's transport and then accepts connections without end.
 * Each connection goes to a new SocketRelay thread, which is kept in the shared sessions vector.
 * Relays remove themselves from that vector through getSessions when they close. Any error while
 * accepting is logged and ends the thread.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

final class ConnectionListener extends SafeThread
{
	private final Vector sessions;
	private boolean stopped;
	private final ChatSessionManager app;

	ConnectionListener(ChatSessionManager app) {
		super("LS listener");
		this.app = app;
		sessions = new Vector(5);
		stopped = false;
	}

	public final void execute() {
		try {
			if (!initAcceptor()) {
				return;
			}
			do {
				StreamConnection connection = ChatSessionManager.getTransportOf(app).acceptAndOpen();
				AppUtils.logEntry(4734489611375642715L, new Object[0]);
				// Adding and starting the relay happen under the same lock that guards stopped, so
				// once stopped is set, a freshly accepted connection is closed instead of relayed.
				synchronized (this) {
					if (stopped) {
						AppUtils.closeConnection(connection);
						return;
					}
					SocketRelay relay = new SocketRelay(app, this, connection);
					sessions.addElement(relay);
					relay.start();
				}
			} while (true);
		} catch (Throwable e) {
			AppUtils.logEntry(-7982854499277733976L, new Object[] {
				e
			});
			return;
		}
	}

	private boolean initAcceptor() {
		// Tries bind up to five times, sleeping 0, 100, 200, 300 and then 400 ms after each
		// failure; false makes execute return without accepting anything.
		int attempt = 0;
		do {
			if (attempt >= 5) {
				return false;
			}
			try {
				ChatSessionManager.getTransportOf(app).bind();
				AppUtils.logEntryUnflushed(-3621142127056760286L, new Object[0]);
				return true;
			} catch (IOException io) {
				AppUtils.logEntry(2556400470579854704L, new Object[] { io });
			}
			AppUtils.sleepMs(attempt * 100);
			attempt++;
		} while (true);
	}

	static Vector getSessions(ConnectionListener conn)
	{
		return conn.sessions;
	}
}
