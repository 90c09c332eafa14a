/*
 * Builds authenticated outgoing frames for a connection and leaves the actual sending to
 * subclasses through doSend. Callers configure it with setContext and the optional device setters.
 * frame then joins the context's id prefix, the message, a ten-digit seconds timestamp and a
 * client-info block, runs the context's MAC over that payload, and writes the first four MAC bytes
 * in front. The client-info block is built once from the six device fields plus language and
 * country, then cached, so the setters must run before the first frame to have any effect.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class Connection2 {
    Session encoder;
    StanzaWriter decoder;
    StanzaProcessor context;
    private Digest settings;
    private String phone;
    private String deviceId;
    private String osVersion;
    private String appVersion;
    private String platform;
    private String model;
    /**
     * Stays null while all six device fields are null, because that case returns a fresh empty
     * array without caching it.
     */
    private byte[] cachedClientInfo;

    public Connection2(Digest settings, Session encoder, StanzaWriter decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
        this.settings = settings;
    }

    public final void setContext(StanzaProcessor context) {
        this.context = context;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public final void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public final void setPlatform(String platform) {
        this.platform = platform;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    abstract void doSend(boolean flag) throws IOException, ProtocolException, SessionException;

    private static byte[] timestampBytes() throws IOException {
        // Whole seconds since the epoch.
        long now = System.currentTimeMillis() / 1000L;
        // Values below 10^9 are zero-padded to ten digits: 123 becomes 10000000123, whose
        // substring from index 1 is 0000000123.
        if (now < 1000000000L) {
            return String.valueOf(10000000000L + now).substring(1).getBytes();
        } else if (now >= 10000000000L) {
            throw new IOException("invalid clock setting");
        } else {
            return Long.toString(now).getBytes();
        }
    }

    /**
     * Requires setContext to have been called, since both idPrefix and connectionHandler are read
     * from context. Example: a 3-byte prefix, a 5-byte message, a 10-byte timestamp and empty
     * client info give payloadLen 18 and a 22-byte array.
     */
    protected final byte[] frame(byte[] message) throws IOException {
        byte[] sentBytes = this.context.idPrefix.getBytes();
        byte[] timestampBytes = timestampBytes();
        byte[] clientInfo = this.buildClientInfo();
        int payloadLen = sentBytes.length + message.length + timestampBytes.length + clientInfo.length;
        // The first four bytes stay zero until the MAC is copied over them.
        byte[] output = new byte[4 + payloadLen];
        int offset = 4;
        System.arraycopy(sentBytes, 0, output, offset, sentBytes.length);
        offset += sentBytes.length;
        System.arraycopy(message, 0, output, offset, message.length);
        offset += message.length;
        System.arraycopy(timestampBytes, 0, output, offset, timestampBytes.length);
        offset += timestampBytes.length;
        if (clientInfo.length > 0) {
            System.arraycopy(clientInfo, 0, output, offset, clientInfo.length);
        }

        // The MAC covers only the payload from offset 4 onward, not the reserved prefix. getMac
        // must yield at least four bytes or the copy below throws.
        this.context.connectionHandler.updateMac(output, 4, payloadLen);
        byte[] mac = this.context.connectionHandler.getMac();
        System.arraycopy(mac, 0, output, 0, 4);
        return output;
    }

    /**
     * Fields are written as UTF-8 with a zero byte between them, and a null field adds no bytes,
     * which leaves two adjacent separators. After model, either language and country follow, each
     * preceded by a zero byte and with a null country written as empty, or a single trailing zero
     * byte is written when language is null.
     */
    private byte[] buildClientInfo() {
        if (this.cachedClientInfo != null) {
            return this.cachedClientInfo;
        } else if (this.phone == null && this.deviceId == null && this.osVersion == null && this.appVersion == null && this.platform == null && this.model == null) {
            return new byte[0];
        } else {
            ByteArrayBuffer buffer = new ByteArrayBuffer();
            writeField(buffer, this.phone);
            buffer.write(0);
            writeField(buffer, this.deviceId);
            buffer.write(0);
            writeField(buffer, this.osVersion);
            buffer.write(0);
            writeField(buffer, this.appVersion);
            buffer.write(0);
            writeField(buffer, this.platform);
            buffer.write(0);
            writeField(buffer, this.model);
            String language = DeviceInfo2.getLanguage();
            String country = DeviceInfo2.getLocale();
            if (language != null) {
                buffer.write(0);
                writeField(buffer, language);
                if (country == null) {
                    country = "";
                }

                buffer.write(0);
                writeField(buffer, country);
            } else {
                buffer.write(0);
            }

            byte[] result = buffer.toByteArray();
            this.cachedClientInfo = result;
            return this.cachedClientInfo;
        }
    }

    /**
     * A null value writes nothing. An IOException from encoding or writing is caught here and not
     * rethrown.
     */
    private static void writeField(ByteArrayOutputStream out, String value) {
        if (value != null) {
            try {
                out.write(value.getBytes("UTF-8"));
            } catch (IOException e) {
            }
        }

    }
}
