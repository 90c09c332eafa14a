package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Packet 83 from the foreground MIDlet (ChatSessionManager.sendCredentials): the calling code
 * and the number that the account screens check before the account is deleted. The server
 * normalizes them over the chat connection; the login it makes of them, or nothing when the
 * request fails, goes back to the foreground in packet 83 (VerificationScreen.onResult).
 */
final class NumberCheckRequest extends BaseRequest implements GroupListener2, ErrorCallback {
    private final String countryCode;
    private final String number;

    NumberCheckRequest(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            in.readByte();
            in.readInt();
            this.countryCode = AppUtils.readNullableUTF(in);
            this.number = AppUtils.readNullableUTF(in);
        }
        finally {
            AppUtils.closeInput(in);
        }
    }

    protected final void execute(StanzaProcessor sp) {
        sp.getNormalizedJid(this.countryCode, this.number, this, this);
    }

    public final void onSuccess(String login) {
        this.finished = true;
        MainController.getInstance().sendPacket(login == null ? new byte[0] : AppUtils.encodeUtf8(login, false), (byte) 83);
    }

    public final void onError(int error) {
        this.finished = true;
        AppUtils.logEntry(0L, new Object[] { "number check failed", String.valueOf(error) });
        MainController.getInstance().sendPacket(new byte[0], (byte) 83);
    }
}
