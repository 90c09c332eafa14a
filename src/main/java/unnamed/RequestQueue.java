/*
 * Runs image requests over one Defaults connection that is opened on first use, with the queue
 * serving as that connection's listener. Requests made before flushQueue marks the connection as
 * started wait in a queue. After that, each request is submitted at once and filed under the id
 * submit returns, so onResponse and onError can find its callback. One lock guards the connection,
 * the started flag and both collections, and after each answer close disconnects once nothing is
 * left pending or queued.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RequestQueue implements ScalerListener {
	private final Object lock = new Object();
	private boolean started = false;
	private Defaults connection = null;
	private final Hashtable pendingById = new Hashtable();
	private final Vector queuedRequests = new Vector();
	
	/**
	 * Passes -1 as the request id, so submit sends srcColor and dstColor as width and height, and
	 * energy as the format.
	 */
	public final PendingRequest enqueueScaled(String path, int srcColor, int dstColor, int energy, String blurStyle, ResultCallback cb) {
		PendingRequest req = new PendingRequest(path, -1, srcColor, dstColor, energy, blurStyle, cb);

		this.dispatch(req);

		return req;
	}

	/**
	 * percent becomes the request id and quality the format, with width and height set to -1;
	 * submit takes the by-id path only when percent is positive.
	 */
	public final PendingRequest enqueue(String path, int percent, int quality, String blurStyle, ResultCallback cb) {
		PendingRequest req = new PendingRequest(path, percent, -1, -1, quality, blurStyle, cb);

		this.dispatch(req);

		return req;
	}

	// Requests are queued until the connection reports it has started.
	private void dispatch(PendingRequest req) {
		Throwable err = null;

		synchronized (this.lock) {
			// A failed connect clears connection so the next dispatch tries again; this request is
			// then failed through its listener after the lock is released.
			if (this.connection == null) {
				this.connection = new Defaults(this);

				this.started = false;

				try {
					this.connection.connect();
				} catch (Throwable t) {
					AppUtils.logEntry(-6060522138376180545L, new Object[] { t });
					err = t;
					this.connection = null;
				}
			}

			if (err == null) {
				if (!this.started) {
					this.queuedRequests.addElement(req);
				} else {
					this.sendRequest(req);
				}
			}
		}

		if (err != null) {
			if (req.listener != null) {
				req.listener.onFailure(err.toString());
			}
		}
	}

	private void sendRequest(PendingRequest req) {
		int sapiId = req.submit(this.connection);
		this.pendingById.put(new Integer(sapiId), req);
	}

	public final void flushQueue() {
		synchronized (this.lock) {
			// Setting started before draining means any request dispatched after this call is
			// submitted directly.
			this.started = true;
			
			int count = this.queuedRequests.size();
			for (int i = 0; i < count; i++) {
				PendingRequest req = (PendingRequest) this.queuedRequests.elementAt(i);
				this.sendRequest(req);
			}

			this.queuedRequests.removeAllElements();
		}
	}

	public final void onResponse(byte messageId, String response) {
		PendingRequest req;
		// a quick answer waits until sendRequest has filed the request under its id
		synchronized (this.lock) {
			req = (PendingRequest) this.pendingById.remove(new Integer(messageId));
		}

		// An id with no filed request is reported through Checks and then dropped.
		if (!Checks.check(638319252254070347L, new Object[0], req != null)) {
			return;
		}

		if (req.listener != null) {
			response = AppUtils.toEscapedUrl(response);
			req.listener.onSuccess(response);
		}

		this.close(false);
	}

	public final void onError(byte messageId, String err) {
		PendingRequest req;
		synchronized (this.lock) {
			req = (PendingRequest) this.pendingById.remove(new Integer(messageId));
		}

		AppUtils.logEntry(4996273048763998268L, new Object[] {
				new StringBuffer().append(messageId).toString(),
				new StringBuffer().append(err).toString() });

		LicenseStore.logMessage("sapi scaler", err);

		if ((req != null) && (req.listener != null)) {
			req.listener.onFailure(err);
		}

		this.close(false);
	}

	public final void onStatus(String str) {
	}

	protected final boolean closeIfIdle() {
		return this.close(false);
	}

	protected boolean isIdle() {
		if (this.pendingById.size() == 0 && this.queuedRequests.size() == 0) {
			return true;
		}

		return false;
	}

	// Disconnects once nothing is pending and fails whatever was left over.
	private boolean close(boolean forced) {
		PendingRequest[] pending;
		PendingRequest[] queued;

		synchronized (this.lock) {
			if (!this.isIdle()) {
				return false;
			}

			// Clearing started makes the next dispatch queue its request until flushQueue is
			// called again.
			this.started = false;

			if (this.connection != null) {
				this.connection.disconnect();
				this.connection = null;
			}

			pending = new PendingRequest[this.pendingById.size()];

			Enumeration elements = this.pendingById.elements();
			for (int i = 0; i < pending.length; i++) {
				pending[i] = (PendingRequest) elements.nextElement();
			}

			this.pendingById.clear();

			queued = new PendingRequest[this.queuedRequests.size()];

			this.queuedRequests.copyInto(queued);
			this.queuedRequests.removeAllElements();
		}

		for (int i = 0; i < pending.length; i++) {
			PendingRequest req = pending[i];
			if (req.listener != null) {
				req.listener.onFailure(null);
			}
		}

		for (int i = 0; i < queued.length; i++) {
			PendingRequest req = queued[i];
			if (req.listener != null) {
				req.listener.onFailure(null);
			}
		}

		return true;
	}
}
