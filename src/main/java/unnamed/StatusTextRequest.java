package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * The status text that the foreground's {@link StatusScreen} sent (packet 70), set on the
 * server. Once the server took it, it is kept as the own status (setting 11) and the
 * foreground is told with packet 70: 1 when set, 0 and the error code when not.
 */
final class StatusTextRequest extends BaseRequest implements GroupListener2, ErrorCallback {
    private final String text;

    StatusTextRequest(String text) {
        this.text = text;
    }

    protected final void execute(StanzaProcessor sp) {
        if (sp != null) {
            sp.setStatus(this.text, this, this, null, null);
        }
    }

    public final void onSuccess(String result) {
        this.finished = true;
        try {
            PrivacyStore.setString(11, this.text);
        }
        catch (RecordStoreException e) {
            AppUtils.logEntry(-1424280504583664854L, new Object[] { e });
        }
        MainController controller = MainController.getInstance();
        controller.sendPacket(new byte[0], (byte) 23);
        controller.sendPacket(new byte[] { 1 }, (byte) 70);
    }

    public final void onError(int error) {
        this.finished = true;
        MainController.getInstance().sendPacket(AppUtils.encodeUtf8(new StringBuffer().append('\u0000').append(error).toString(), false), (byte) 70);
    }
}
