package unnamed;

import java.io.IOException;

public final class SessionRecord implements Record {

    SerializedSession session;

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
        return -1;
    }
}
