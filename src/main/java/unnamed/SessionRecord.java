/*
 * Holds a contact's session in two forms. One is a current SessionState plus replaced states,
 * parsed from tagged fields; the other is a SerializedSession that the Record methods use for
 * store persistence. The constructor reads tag 10 as the current state and tag 18 as each previous
 * state in order, skipping unknown tags, and serialize writes them back as fields 1 and 2.
 * promoteState makes a state current and pushes the old one to the front of the history, which is
 * capped at 40.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class SessionRecord implements Record {

    /**
     * Persisted form used by toBytes, load, getId and getIdString; it is kept apart from state and
     * previousStates.
     */
    SerializedSession session;

    // the session with a contact, with the states it replaced (newest first)
    private static final int ARCHIVED_STATES_MAX_LENGTH = 40;
    private SessionState state;
    /**
     * promoteState caps this list at ARCHIVED_STATES_MAX_LENGTH, while the constructor adds
     * entries in input order with no cap.
     */
    private final Vector previousStates = new Vector();

    public SessionRecord() {
    }

    public SessionRecord(byte[] serialized) {
        FieldReader in = new FieldReader(new ByteArrayInputStream(serialized));
        try {
            while (true) {
                int tag = in.readTag();
                if (tag == 0) {
                    break;
                } else if (tag == 10) {
                    state = new SessionState();
                    in.readMessage(state);
                } else if (tag == 18) {
                    SessionState previous = new SessionState();
                    in.readMessage(previous);
                    previousStates.addElement(previous);
                } else {
                    in.skipField(tag);
                }
            }
        } catch (IOException e) {
            // Read failures surface as an unchecked CodecException carrying the IOException
            // message.
            throw new CodecException(new StringBuffer("IOException: ").append(e.getMessage()).toString());
        }
    }

    public final SessionState getState() {
        // Lazily creates an empty state so callers never get null, though isEmpty stays true until
        // it has a sender chain.
        if (state == null) {
            state = new SessionState();
        }
        return state;
    }

    public final boolean isEmpty() {
        // A current state without a sender chain counts as empty even when previous states exist.
        return state == null || !state.hasSenderChain();
    }

    final Vector getPreviousStates() {
        return previousStates;
    }

    /** True if this record has a state that was set up from the base key (of a pre-key message). */
    final boolean hasState(byte[] aliceBaseKey) {
        // Checks the current state first and then each previous state in order, returning true on
        // the first match.
        if (state != null && !AppUtils.bytesDiffer(state.getAliceBaseKey(), aliceBaseKey)) {
            return true;
        }
        for (int i = 0; i < previousStates.size(); i++) {
            SessionState previous = (SessionState) previousStates.elementAt(i);
            if (!AppUtils.bytesDiffer(previous.getAliceBaseKey(), aliceBaseKey)) {
                return true;
            }
        }
        return false;
    }

    /** Makes the state the current one; the current one, if any, is kept as a previous state. */
    final void promoteState(SessionState promoted) {
        // Taking promoted out of the history first keeps it from being both current and archived.
        previousStates.removeElement(promoted);
        // An empty current state is discarded rather than archived. With 40 archived states,
        // inserting a 41st at the front drops the one at index 40.
        if (!isEmpty()) {
            previousStates.insertElementAt(state, 0);
            if (previousStates.size() > ARCHIVED_STATES_MAX_LENGTH) {
                previousStates.removeElementAt(previousStates.size() - 1);
            }
        }
        state = promoted;
    }

    final void setState(SessionState state) {
        this.state = state;
    }

    public final byte[] serialize() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Output out = new Output(bytes);
            out.writeMessage(1, state);
            for (int i = 0; i < previousStates.size(); i++) {
                out.writeMessage(2, (SessionState) previousStates.elementAt(i));
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new CodecException(new StringBuffer("IOException: ").append(e.getMessage()).toString());
        }
    }

    public final byte[] toBytes() {
        if (session != null)
            return session.serialize();
        return null;
    }

    public final void load(byte[] data) {
        if (data != null)
        try {
            if (false) throw new IOException();
            session = new SerializedSession(data);
        } catch (IOException e) {
            AppUtils.logEntry(3614915773028793045L, new Object[] {e+""});
        } else
            session = null;
    }

    /**
     * RecordStore id lookups therefore match on the session version; with no session loaded the id
     * is -1 and the id string is null.
     */
    public final int getId() {
        if (session != null)
            return session.getVersion();
        return -1;
    }

    public final String getIdString() {
        if (session != null)
            return Integer.toString(session.getVersion());
        return null;
    }

    public final long getTimestamp() {
        // A constant -1 makes getLatest treat every session record as equally old and return the
        // last one in the file.
        return -1;
    }
}
