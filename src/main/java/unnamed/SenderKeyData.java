package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The sender keys of one member of one group, newest first.
 */
public final class SenderKeyData {

    private static final int MAX_STATES = 5;

    private final Vector states = new Vector();

    public SenderKeyData() {
    }

    public SenderKeyData(byte[] serialized) {
        FieldReader in = new FieldReader(new ByteArrayInputStream(serialized));
        try {
            while (true) {
                int tag = in.readTag();
                if (tag == 0) {
                    break;
                } else if (tag == 10) {
                    SenderKeyState state = new SenderKeyState();
                    in.readMessage(state);
                    states.addElement(state);
                } else {
                    in.skipField(tag);
                }
            }
        } catch (IOException e) {
            throw new CodecException(new StringBuffer("IOException: ").append(e.getMessage()).toString());
        }
    }

    final boolean isEmpty() {
        return states.isEmpty();
    }

    final SenderKeyState getSenderKeyState() {
        return states.isEmpty() ? null : (SenderKeyState) states.elementAt(0);
    }

    final SenderKeyState getSenderKeyState(int keyId) {
        for (int i = 0; i < states.size(); i++) {
            SenderKeyState state = (SenderKeyState) states.elementAt(i);
            if (state.getKeyId() == keyId) {
                return state;
            }
        }
        return null;
    }

    /** Adds a member's key as received; the oldest is dropped past the limit. */
    final void addSenderKeyState(int id, int iteration, byte[] chainKey, EcPublicKey signatureKey) {
        states.insertElementAt(new SenderKeyState(id, iteration, chainKey, signatureKey, null), 0);
        if (states.size() > MAX_STATES) {
            states.removeElementAt(states.size() - 1);
        }
    }

    /** Makes this our own key, the only one. */
    final void setSenderKeyState(int id, int iteration, byte[] chainKey, KeyPair signatureKey) {
        states.removeAllElements();
        states.addElement(new SenderKeyState(id, iteration, chainKey, signatureKey.getPublicKey(), signatureKey.getPrivateKey()));
    }

    public final byte[] serialize() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Output out = new Output(bytes);
            for (int i = 0; i < states.size(); i++) {
                out.writeMessage(1, (SenderKeyState) states.elementAt(i));
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new CodecException(new StringBuffer("IOException: ").append(e.getMessage()).toString());
        }
    }
}
