package unnamed;

import java.io.IOException;

/**
 * A chat connection over the binary stanza stream, and its login.
 * <p/>
 * The login: the client starts the stream and sends
 * <code>&lt;auth user= mechanism= passive=&gt;</code>; the server starts its stream and
 * answers with a <code>&lt;challenge&gt;</code> holding a nonce, to which the client
 * answers with a <code>&lt;response&gt;</code> holding its authentication blob (see
 * Connection2.frame). Both sides derive the frame MAC keys from the password and the
 * nonce. The server ends the login with <code>&lt;success&gt;</code>, whose data is the
 * token for the next login (sent with the auth, it stands for the challenge), or with
 * <code>&lt;failure&gt;</code>.
 */
public final class BinaryConnection extends Connection2 {

    private final WbxmlReader reader;
    private final WbxmlWriter writer;

    /** The token the server gave for the next login, or null. */
    public byte[] sessionToken;

    public BinaryConnection(WbxmlReader reader, WbxmlWriter writer, Digest digest, byte[] sessionToken) {
        super(digest, reader, writer);
        this.reader = reader;
        this.writer = writer;
        this.sessionToken = sessionToken;
    }

    /**
     * Logs in.
     * @param active false for a passive login, where the server holds back offline stanzas
     * @throws SessionException when the server refuses the login for now
     * @throws ServerRejectException when the server refuses the login for good
     */
    void doSend(boolean active) throws IOException, ProtocolException, SessionException {
        StanzaProcessor context = this.context;
        writer.startStream(context.userJid, context.domain);

        byte[] blob = null;
        if (sessionToken != null && sessionToken.length > 0) {
            context.connectionHandler = createHandler(context, sessionToken);
            blob = frame(sessionToken);
        }
        StanzaAttribute[] attributes = new StanzaAttribute[] {
                new StanzaAttribute("user", context.idPrefix),
                new StanzaAttribute("mechanism", "WAUTH-2"),
                new StanzaAttribute("passive", active ? "false" : "true") };
        writer.write(new StanzaNode("auth", attributes, blob));

        reader.readStreamStart();
        StanzaNode answer = reader.receive();
        if (StanzaNode.isTag(answer, "challenge")) {
            byte[] nonce = answer.content;
            if (nonce == null || nonce.length == 0) {
                throw new ProtocolException("challenge without nonce", reader.getErrorContext());
            }
            context.connectionHandler = createHandler(context, nonce);
            writer.write(new StanzaNode("response", null, frame(nonce)));
            answer = reader.receive();
        }

        if (StanzaNode.isTag(answer, "success")) {
            onSuccess(context, answer);
            return;
        }
        if (StanzaNode.isTag(answer, "failure")) {
            onFailure(context, answer);
        }
        throw new ProtocolException("unexpected answer to login", reader.getErrorContext());
    }

    /** The MAC handler for the keys that the password and the nonce give. */
    private static ConnectionHandler createHandler(StanzaProcessor context, byte[] nonce) throws IOException {
        ConnectionHandler handler = context.eventSink.createHandshake(deriveKey(context.authKey, nonce, 2),
                deriveKey(context.authKey, nonce, 1));
        if (handler == null) {
            throw new IOException("no frame authentication for this login");
        }
        return handler;
    }

    private static byte[] deriveKey(byte[] password, byte[] nonce, int direction) {
        Hmac hmac = new Hmac(password);
        hmac.update(nonce, 0, nonce.length);
        hmac.update(new byte[] { (byte) direction }, 0, 1);
        byte[] key = new byte[hmac.getMacSize()];
        hmac.doFinal(key, 0);
        return key;
    }

    private void onSuccess(StanzaProcessor context, StanzaNode success) throws ProtocolException {
        try {
            context.lastReceiveTime = Long.parseLong(success.getAttr("t", "0"));
            context.expiryTime = Long.parseLong(success.getAttr("expiration", "0"));
            String props = success.getAttr("props", null);
            context.protocolVersion = props == null ? null : Integer.valueOf(props);
        } catch (NumberFormatException e) {
            throw new ProtocolException(new StringBuffer("invalid success: ").append(e).toString(),
                    reader.getErrorContext());
        }
        sessionToken = success.content;
        reader.setHandler(context.connectionHandler);
        writer.setHandler(context.connectionHandler);
    }

    /**
     * Reports a refused login. A failure holds one element saying why:
     * not-authorized (the password is no longer valid), temporarily-unavailable (try
     * again later), or wait (no login for the given seconds, with a code saying why);
     * any other refusal is final. A failure may give a code and the seconds to wait
     * before the next attempt (backoff).
     */
    private void onFailure(StanzaProcessor context, StanzaNode failure) throws SessionException {
        int code = parseInt(failure.getAttr("code", null), -1);
        int backoff = parseInt(failure.getAttr("backoff", null), 0);
        context.retryLimit = code;
        if (backoff > 0) {
            context.lastSendTime = System.currentTimeMillis() / 1000L + backoff;
        }

        StanzaNode reason = failure.getChild(0);
        SessionException refused;
        if (StanzaNode.isTag(reason, "not-authorized")) {
            refused = new SessionException(0);
        } else if (StanzaNode.isTag(reason, "temporarily-unavailable")) {
            refused = new SessionException(1);
        } else if (StanzaNode.isTag(reason, "wait")) {
            refused = new SessionException(2);
            refused.tokenValue = parseInt(reason.getAttr("seconds", null), 0);
            refused.nonceValue = parseInt(reason.getAttr("code", null), 0);
        } else {
            throw new ServerRejectException(code, reader.getErrorContext());
        }
        refused.statusCode = code;
        throw refused;
    }

    private static int parseInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
