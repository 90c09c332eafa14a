/*
 * Submenu of three mute options whose positions line up with DURATIONS. applyMute finds the chosen
 * command's index and calls setMuteUntil with the current time plus that duration. setMuteUntil
 * stores the expiry on the chat's user record, then encodes the JID and expiry and sends them as
 * message type 79.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class MuteMenu extends ComponentGroup
{
    private static long[] DURATIONS;

    public MuteMenu(final Priority priority, final int mode) {
        super(LangResources.getString(506), priority, 0);
        this.addItem(new MenuCommand(LangResources.getString(503, 8), MenuCommand.PRIORITY_12, 3), false);
        this.addItem(new MenuCommand(LangResources.getString(505, 1), MenuCommand.PRIORITY_12, 2), false);
        this.addItem(new MenuCommand(LangResources.getString(154, 1), MenuCommand.PRIORITY_12, 1), false);
    }

    /**
     * Matches by identity and returns false for a command that is not in this menu or whose index
     * is beyond DURATIONS. Example: the second item gives the current time plus 604800000 ms,
     * seven days.
     */
    public final boolean applyMute(final String jid, final MenuCommand menuCommand) {
        for (int size = this.size(), i = 0; i < size; ++i) {
            if (menuCommand == this.getItem(i) && i < MuteMenu.DURATIONS.length) {
                setMuteUntil(jid, System.currentTimeMillis() + MuteMenu.DURATIONS[i]);
                return true;
            }
        }
        return false;
    }

    public static void setMuteUntil(final String jid, final long muteExpiryMillis) {
        if (jid == null) {
            return;
        }
        final ChatUser chatData;
        // Nothing is stored or sent when the JID has no record; getData is called with false.
        if ((chatData = ChatSessionManager.getInstance().getConnection().getData(jid, false)) == null) {
            return;
        }
        // The expiry is set locally before encoding, so it stays even if encoding or sending
        // fails.
        chatData.muteExpiryMillis = muteExpiryMillis;
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream(jid.length() + 8);
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The payload is a nullable UTF JID followed by the 8-byte expiry.
            AppUtils.writeNullableUTF(jid, dataOutputStream);
            dataOutputStream.writeLong(muteExpiryMillis);
            ChatSessionManager.getInstance().sendBytes(byteArrayOutputStream.toByteArray(), (byte)79);
        }
        catch (Throwable t) {
            AppUtils.logEntry(-4198971478446327534L, new Object[] { t });
            return;
        }
        finally {
            // Both streams are closed on every path, including the early return from the catch.
            AppUtils.closeOutput(dataOutputStream);
            AppUtils.closeOutput(byteArrayOutputStream);
        }
    }
    static {
        // 8 hours, 7 days and 365 days in milliseconds, in menu order.
        MuteMenu.DURATIONS = new long[] { 28800000L, 604800000L, 31536000000L };
    }
}
