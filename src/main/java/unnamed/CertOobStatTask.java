package unnamed;

import java.io.IOException;

/**
 * Reports to the registration server, over HTTP rather than the chat
 * connection (which cannot be opened without the certificate), how the
 * certificate installation went.
 */
final class CertOobStatTask extends SafeThread {
    private final String stat;

    CertOobStatTask(ChatSessionManager app, String name, String stat) {
        super(name);
        this.stat = stat;
    }

    public final void execute() {
        String url = new StringBuffer(AppUtils.decodeXor(AppConstants.encodedValueE))
                .append("cert_stat?stat=").append(this.stat)
                .append("&platform=").append(ChatSessionManager.access$400()).toString();
        HttpRequest request = new HttpRequest(url, HttpRequest.METHOD_GET, 0);
        try {
            request.getResponseCode();
        }
        catch (IOException e) {
            AppUtils.logEntry(9027826898313137328L, new Object[]{"" + e});
        }
        finally {
            request.close();
        }
    }
}
